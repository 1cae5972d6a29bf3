// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api); the SDK is not rebuilt.
// init answers its listener (fails without an app sid).
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * In this stub, init only posts success or fail to the listener, depending on whether an app sid
 * was set. The builder keeps no other setting.
 */
public class BDAdConfig {
    private final Builder builder;

    public interface BDAdInitListener {
        void success();

        void fail();
    }

    BDAdConfig(Builder builder) {
        this.builder = builder;
    }

    public void init() {
        if (builder.listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (builder.appsid == null || builder.appsid.isEmpty()) builder.listener.fail();
            else builder.listener.success();
        });
    }

    public static class Builder {
        String appsid;
        BDAdInitListener listener;

        public Builder setAppName(String v) { return this; }
        public Builder setAppsid(String v) { appsid = v; return this; }
        public Builder setDialogParams(BDDialogParams v) { return this; }
        public Builder setDebug(boolean v) { return this; }
        public Builder setWXAppid(String v) { return this; }
        public Builder setBDAdInitListener(BDAdInitListener v) { listener = v; return this; }
        public BDAdConfig build(Context context) { return new BDAdConfig(this); }
    }
}
