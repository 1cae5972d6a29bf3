// Stand-in for the outside authorization SDK's app registration (app id and login type).
package cn.m4399.operate;

public class RegisterInfo {
    public final String appId;
    public final String type;

    public RegisterInfo(String appId, String type) {
        this.appId = appId;
        this.type = type;
    }
}
