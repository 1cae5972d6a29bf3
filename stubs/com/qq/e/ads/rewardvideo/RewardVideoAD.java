// Stand-in for the GDT ad SDK's reward video (com.qq.e.ads.rewardvideo.RewardVideoAD): loadAD
// answers with an ad (no ad for an empty slot id); showAD shows it and, once it is dismissed,
// completes, rewards and closes; bid notices are logged. The SDK is not rebuilt.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean valid, shown;

    public RewardVideoAD(Activity activity, String posId, RewardVideoADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        main.post(() -> {
            if (posId == null || posId.isEmpty()) {
                listener.onError(new AdError(5004, "no ad"));
                return;
            }
            valid = true;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public boolean isValid() { return valid; }

    public boolean hasShown() { return shown; }

    public void showAD(Activity activity) {
        shown = true;
        main.post(() -> {
            listener.onADShow();
            listener.onADExpose();
            listener.onVideoComplete();
            Map<String, Object> reward = new HashMap<>();
            reward.put("transId", posId + "_" + System.currentTimeMillis());
            listener.onReward(reward);
            listener.onADClose();
        });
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
