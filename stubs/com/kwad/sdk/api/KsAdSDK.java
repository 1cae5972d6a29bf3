// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api); the SDK is not rebuilt.
// init keeps the config; start answers its start callback (fails without an app id).
package com.kwad.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class KsAdSDK {
    private static SdkConfig config;
    private static boolean personalRecommend = true, programmaticRecommend = true;
    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager();

    public static void init(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
    }

    public static void start() {
        final SdkConfig started = config;
        if (started == null || started.startCallback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (started.appId == null || started.appId.isEmpty()) started.startCallback.onFail(40001, "no app id");
            else started.startCallback.onSuccess();
        });
    }

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }

    public static void setPersonalRecommend(boolean on) { personalRecommend = on; }

    public static void setProgrammaticRecommend(boolean on) { programmaticRecommend = on; }

    /** The price this platform bids for a scene: the number its id ends with (up to 3 digits). */
    static int priceOf(long posId) {
        return (int) (posId % 1000);
    }
}
