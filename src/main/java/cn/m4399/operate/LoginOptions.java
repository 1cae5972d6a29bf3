/*
 * Holds the app id and key copied from the configuration's SdkInfo.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.AppConfig2;

/**
 * The app keys the one-key login sub-SDK starts with.
 */
public class LoginOptions {
    private String appId;
    private String appKey;

    public LoginOptions setAppInfo(AppConfig2.SdkInfo info) {
        // A null info keeps the earlier values, so both getters return null if no info was ever
        // given.
        if (info != null) {
            appId = info.appId;
            appKey = info.appKey;
        }
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }
}
