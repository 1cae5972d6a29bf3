// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api); the SDK is not rebuilt.
// Loads answer on the main thread with one ad for the scene (no ad for a scene id <= 0).
package com.kwad.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

/**
 * Loads here make no network request. Each load posts to the main thread either error 40003 for a
 * position id of zero or below, or exactly one ad for that id.
 */
public class KsLoadManager {
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface InterstitialAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onInterstitialAdLoad(List<KsInterstitialAd> adList);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoResult(List<KsRewardVideoAd> adList);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> adList);
    }

    public void loadInterstitialAd(final KsScene scene, final InterstitialAdListener listener) {
        main.post(() -> {
            if (scene.posId <= 0) {
                listener.onError(40003, "no ad");
                return;
            }
            listener.onRequestResult(1);
            listener.onInterstitialAdLoad(Collections.singletonList(new KsInterstitialAd(scene.posId)));
        });
    }

    public void loadRewardVideoAd(final KsScene scene, final RewardVideoAdListener listener) {
        main.post(() -> {
            if (scene.posId <= 0) {
                listener.onError(40003, "no ad");
                return;
            }
            List<KsRewardVideoAd> ads = Collections.singletonList(new KsRewardVideoAd(scene.posId));
            listener.onRewardVideoResult(ads);
            listener.onRewardVideoAdLoad(ads);
        });
    }
}
