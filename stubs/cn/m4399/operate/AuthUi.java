// Stand-in for China Mobile's one-key login SDK (CmUnionSdk): the custom auth page it shows.
package cn.m4399.operate;

public class AuthUi {
    public static class AuthPage {
        public Object getAuthInfo() {
            return this;
        }
    }
}
