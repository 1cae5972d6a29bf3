// Stand-in for the GDT ad SDK's interstitial (com.qq.e.ads.interstitial2.UnifiedInterstitialAD):
// loadAD answers with an ad (no ad for an empty slot id); show opens, exposes and, once the ad is
// dismissed, closes it; bid notices are logged. The SDK is not rebuilt.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public class UnifiedInterstitialAD {
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean valid;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
    }

    public void setMaxVideoDuration(int seconds) {
    }

    public void loadAD() {
        main.post(() -> {
            if (posId == null || posId.isEmpty()) {
                listener.onNoAD(new AdError(5004, "no ad"));
                return;
            }
            valid = true;
            listener.onADReceive();
            listener.onVideoCached();
            listener.onRenderSuccess();
        });
    }

    public boolean isValid() {
        return valid;
    }

    public void show() {
        valid = false;
        main.post(() -> {
            listener.onADOpened();
            listener.onADExposure();
            listener.onADClosed();
        });
    }

    public void destroy() {
        valid = false;
        main.removeCallbacksAndMessages(null);
    }

    public int getECPM() {
        return GDTAdSdk.priceOf(posId);
    }

    public void sendWinNotification(Map<String, Object> params) {
        Log.i("GDTAdSdk", "win " + posId + " " + params);
    }

    public void sendLossNotification(Map<String, Object> params) {
        Log.i("GDTAdSdk", "loss " + posId + " " + params);
    }
}
