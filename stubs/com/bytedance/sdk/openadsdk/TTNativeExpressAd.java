// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk); the SDK is not rebuilt.
// The express banner renders a plain placeholder view with the word AD, shown once attached.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Here the ad is a red TextView that reads AD. render always succeeds at 320 by 50, and show fires
 * when the view is attached. The dislike and download listeners are ignored, and destroy only
 * drops pending posts.
 */
public class TTNativeExpressAd {
    private final TextView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExpressAdInteractionListener listener;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    TTNativeExpressAd(Activity activity) {
        view = new TextView(activity) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                main.post(() -> listener.onAdShow(this, 2));
            }
        };
        view.setText("AD");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0xE5, 0x39, 0x35));
        view.setMinHeight(120);
        view.setOnClickListener(v -> listener.onAdClicked(v, 2));
    }

    public void setSlideIntervalTime(int millis) {
    }

    public int getInteractionType() {
        return 2;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void render() {
        main.post(() -> listener.onRenderSuccess(view, 320, 50));
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
    }
}
