// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api); the SDK is not rebuilt.
package com.kwad.sdk.api;

public class SdkConfig {
    public final String appId, appName;
    public final boolean debug;
    public final KsInitCallback startCallback;

    SdkConfig(Builder b) {
        appId = b.appId;
        appName = b.appName;
        debug = b.debug;
        startCallback = b.callback;
    }

    public static class Builder {
        String appId, appName;
        boolean debug;
        KsInitCallback callback;

        public Builder appId(String v) { appId = v; return this; }
        public Builder appName(String v) { appName = v; return this; }
        /**
         * The argument is ignored in this stub, while the SDK's builder keeps the notification
         * flag in the config it builds.
         */
        public Builder showNotification(boolean v) { return this; }
        public Builder debug(boolean v) { debug = v; return this; }
        public Builder setStartCallback(KsInitCallback v) { callback = v; return this; }
        public SdkConfig build() { return new SdkConfig(this); }
    }
}
