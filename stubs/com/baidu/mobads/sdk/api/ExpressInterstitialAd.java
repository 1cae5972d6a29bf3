// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api); the SDK is not rebuilt.
// load answers with an ad (no ad for an empty ad place id); show exposes it and, once it is
// dismissed, closes it. Bid results are logged and answered.
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;

public class ExpressInterstitialAd {
    private final String adPlaceId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExpressInterstitialListener listener;

    public ExpressInterstitialAd(Context context, String adPlaceId) {
        this.adPlaceId = adPlaceId;
    }

    public void setLoadListener(ExpressInterstitialListener listener) {
        this.listener = listener;
    }

    public void setBidFloor(int floor) {
    }

    public void load() {
        main.post(() -> {
            if (adPlaceId == null || adPlaceId.isEmpty()) {
                listener.onNoAd(3040001, "no ad");
                return;
            }
            listener.onADLoaded();
            listener.onAdCacheSuccess();
        });
    }

    public String getECPMLevel() {
        return RewardVideoAd.priceOf(adPlaceId);
    }

    public void show(Activity activity) {
        main.post(() -> {
            listener.onADExposed();
            listener.onAdClose();
        });
    }

    public void biddingSuccess(LinkedHashMap<String, Object> info, BiddingListener result) {
        Log.i("BaiduAdSdk", "win " + adPlaceId + " " + info);
        main.post(() -> result.onBiddingResult(true, "win", null));
    }

    public void biddingFail(LinkedHashMap<String, Object> info, BiddingListener result) {
        Log.i("BaiduAdSdk", "loss " + adPlaceId + " " + info);
        main.post(() -> result.onBiddingResult(true, "loss", null));
    }
}
