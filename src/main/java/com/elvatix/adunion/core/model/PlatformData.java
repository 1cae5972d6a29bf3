package com.elvatix.adunion.core.model;

/**
 * A platform's app keys: platform code, the app id on that platform and its secret.
 */
public class PlatformData {
    public final String channelId;
    public final String appId;
    public final String secret;

    public PlatformData(String platform, String channelAppId, String channelSecret) {
        this.channelId = platform;
        this.appId = channelAppId;
        this.secret = channelSecret;
    }

    @Override
    public String toString() {
        return "PlatformData{channelId=" + channelId + ", appId=" + appId + "}";
    }
}
