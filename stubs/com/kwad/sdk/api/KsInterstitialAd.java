// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api); the SDK is not rebuilt.
// show shows the ad; once it is dismissed it closes. Bid results are logged.
package com.kwad.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kwad.sdk.api.model.AdExposureFailedReason;

/**
 * Showing here opens no page and posts every event at once. The price is the position id modulo
 * 1000, so 1234 gives 234, and bid reports are only logged.
 */
public class KsInterstitialAd {
    private final long posId;
    private AdInteractionListener listener;

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdClosed();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onSkippedAd();
    }

    KsInterstitialAd(long posId) {
        this.posId = posId;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void showInterstitialAd(Activity activity, KsVideoPlayConfig config) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onAdShow();
            listener.onVideoPlayStart();
            listener.onVideoPlayEnd();
            listener.onPageDismiss();
            listener.onAdClosed();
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
