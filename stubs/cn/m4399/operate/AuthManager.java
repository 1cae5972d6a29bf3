// Stand-in for China Mobile's one-key login SDK (CmUnionSdk): the auth page's back button closes it.
package cn.m4399.operate;

import android.app.Activity;

public class AuthManager {
    private static final AuthManager INSTANCE = new AuthManager();
    Activity current;

    public static AuthManager getInstance() {
        return INSTANCE;
    }

    public void onNavReturn() {
        if (current != null) {
            current.finish();
        }
    }
}
