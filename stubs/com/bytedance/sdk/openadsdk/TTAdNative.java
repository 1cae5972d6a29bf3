// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk); the SDK is not rebuilt.
// Loads answer on the main thread with an ad for the slot, or an error for an empty code id.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Loads here make no network request, unlike the Pangle SDK. Each load posts to the main thread
 * either error 20001 for an empty code id or one new ad. A banner load returns a single ad
 * whatever the slot's ad count.
 */
public class TTAdNative {
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());

    TTAdNative(Activity activity) {
        this.activity = activity;
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(java.util.List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    private static boolean noAd(AdSlot slot) {
        return slot.codeId == null || slot.codeId.isEmpty();
    }

    public void loadBannerExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
        main.post(() -> {
            if (noAd(slot)) listener.onError(20001, "no ad");
            else listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(activity)));
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        main.post(() -> {
            if (noAd(slot)) {
                listener.onError(20001, "no ad");
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        main.post(() -> {
            if (noAd(slot)) {
                listener.onError(20001, "no ad");
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }
}
