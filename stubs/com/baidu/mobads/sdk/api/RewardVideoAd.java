// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api); the SDK is not rebuilt.
// load answers with an ad (no ad for an empty ad place id); show shows it and, once it is
// dismissed, completes, rewards and closes. Bid results are logged and answered.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;

public class RewardVideoAd {
    private final String adPlaceId;
    private final RewardVideoAdListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    public interface RewardVideoAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClose(float playScale);

        void onAdFailed(String reason);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void playCompletion();

        void onAdSkip(float playScale);

        void onRewardVerify(boolean rewardVerify);

        void onAdLoaded();
    }

    public RewardVideoAd(Context context, String adPlaceId, RewardVideoAdListener listener) {
        this.adPlaceId = adPlaceId;
        this.listener = listener;
    }

    /** The price this platform bids for a place: the number its id ends with (up to 3 digits). */
    static String priceOf(String adPlaceId) {
        String digits = adPlaceId == null ? "" : adPlaceId.replaceAll("^.*?(\\d{0,3})$", "$1");
        return digits.isEmpty() ? "0" : String.valueOf(Integer.parseInt(digits));
    }

    public void setDownloadAppConfirmPolicy(int policy) {
    }

    public void setRequestParameters(RequestParameters parameters) {
    }

    public void load() {
        main.post(() -> {
            if (adPlaceId == null || adPlaceId.isEmpty()) {
                listener.onAdFailed("no ad");
                return;
            }
            ready = true;
            listener.onAdLoaded();
            listener.onVideoDownloadSuccess();
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        ready = false;
        main.post(() -> {
            listener.onAdShow();
            listener.playCompletion();
            listener.onRewardVerify(true);
            listener.onAdClose(1f);
        });
    }

    public String getECPMLevel() {
        return priceOf(adPlaceId);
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
