// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api); the SDK is not rebuilt.
// show plays the video; once it is dismissed it ends, rewards and closes. Bid results are logged.
package com.kwad.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.Map;

/**
 * Showing here plays nothing. It marks the ad as used, so isAdEnable turns false, then posts
 * start, end, reward and dismiss at once. The price is the position id modulo 1000, and bid
 * reports are only logged.
 */
public class KsRewardVideoAd {
    private final long posId;
    private RewardAdInteractionListener listener;
    private boolean shown;

    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoSkipToEnd(long playDuration);

        void onVideoPlayStart();

        void onRewardVerify();

        void onRewardVerify(Map<String, Object> extra);

        void onExtraRewardVerify(int type);

        void onRewardStepVerify(int taskType, int step);
    }

    KsRewardVideoAd(long posId) {
        this.posId = posId;
    }

    public boolean isAdEnable() {
        return !shown;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onVideoPlayStart();
            listener.onVideoPlayEnd();
            listener.onRewardVerify();
            listener.onPageDismiss();
        });
    }

    public int getECPM() {
        return KsAdSDK.priceOf(posId);
    }

    public void setBidEcpm(int ecpm, int secondEcpm) {
        Log.i("KsAdSDK", "win " + posId + " ecpm=" + ecpm + " second=" + secondEcpm);
    }

    public void reportAdExposureFailed(int reason, AdExposureFailedReason detail) {
        Log.i("KsAdSDK", "loss " + posId + " reason=" + reason + " " + detail);
    }
}
