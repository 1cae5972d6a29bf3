// Stand-in for the GDT ad SDK's banner (com.qq.e.ads.banner2.UnifiedBannerView): a plain
// placeholder view with the word AD; loadAD answers with it (no ad for an empty slot id), it is
// exposed once attached, and bid notices are logged. The SDK is not rebuilt.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public class UnifiedBannerView extends TextView {
    private final String posId;
    private final UnifiedBannerADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        setText("AD");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        setMinHeight(120);
    }

    public void setRefresh(int seconds) {
    }

    public void loadAD() {
        main.post(() -> {
            if (posId == null || posId.isEmpty()) listener.onNoAD(new AdError(5004, "no ad"));
            else listener.onADReceive();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        main.post(listener::onADExposure);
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

    public void destroy() {
    }
}
