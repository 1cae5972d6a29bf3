// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk); the SDK is not rebuilt.
package com.bytedance.sdk.openadsdk;

/**
 * The title bar, notify, download network type and multi-process setters are ignored in this stub.
 */
public class TTAdConfig {
    public final String appId, appName, data;
    public final boolean debug;

    TTAdConfig(Builder b) {
        appId = b.appId;
        appName = b.appName;
        data = b.data;
        debug = b.debug;
    }

    public static class Builder {
        String appId, appName, data;
        boolean debug;

        public Builder appId(String v) { appId = v; return this; }
        public Builder appName(String v) { appName = v; return this; }
        public Builder titleBarTheme(int v) { return this; }
        public Builder allowShowNotify(boolean v) { return this; }
        public Builder debug(boolean v) { debug = v; return this; }
        public Builder directDownloadNetworkType(int... v) { return this; }
        public Builder supportMultiProcess(boolean v) { return this; }
        public Builder data(String v) { data = v; return this; }
        public TTAdConfig build() { return new TTAdConfig(this); }
    }
}
