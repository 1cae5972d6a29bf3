// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api); the SDK is not rebuilt.
package com.baidu.mobads.sdk.api;

public class MobadsPermissionSettings {
    private static boolean limitPersonalAds;

    public static void setLimitPersonalAds(boolean limit) {
        limitPersonalAds = limit;
    }
}
