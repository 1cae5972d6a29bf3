/*
 * Creates an ad-native loader from the activity on each startLoad, then requests one reward video
 * with fixed slot sizes. The ad object is stored and its interaction listener attached in
 * onRewardVideoAdLoad. Load success is reported only in onRewardVideoCached. showAd plays the
 * stored ad and then drops it, so each load allows one show. Bidding calls do nothing and getEcpm
 * always returns 0.
 */
package com.elvatix.adunion.rewardvideo;

import android.app.Activity;
import android.os.Bundle;

import lib.common.kit.util.Log2;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.elvatix.adunion.message.AdMessages;
import com.elvatix.adunion.status.AdStatus;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.core.model.AdConfig;

/**
 * 激励视频 穿山甲 包装层
 */
public class TouTiaoRewardVideoAdapter extends RewardVideoAdapterBase {
    /**
     * Rebuilt on each startLoad from the current activity.
     */
    private TTAdNative adNative = null;
    private TTRewardVideoAd rewardVideoAd;
    private static final String TAG = "b$h";

    /**
     * The config comes in as a final parameter, and that reference is what the callbacks below
     * capture.
     */
    private void loadAd(final AdConfig adConfig) {
        Log2.info(TAG, "load unityId = " + adConfig.unityId);
        // 创建广告请求参数AdSlot。
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adConfig.unityId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(500, 500)
                .setImageAcceptedSize(1080, 1920)
                .setUserID("user123")
                .build();
        // 加载广告，返回结果会在监听器RewardVideoAdListener里面进行回调。
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Time is measured from intervalMillis, which the base class stamps before
                // startLoad.
                long requestSpentTime = System.currentTimeMillis() - intervalMillis;
                StatReporter.reportToutiaoRequestError(adConfig, requestSpentTime);

                String errMsg = AdMessages.loadFailedMessage("Reward Video", code, message);
                Log2.info(TAG, errMsg);
                listener.onError(errMsg);
            }

            // The no-argument cache callback is ignored; only the overload that carries the ad
            // reports success.
            @Override
            public void onRewardVideoCached() { }

            // 广告视频缓存完成时回调该方法。
            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                long requestSpentTime = System.currentTimeMillis() - intervalMillis;
                // getEcpm() here is always 0, so slots that are not fixed-price pass 0 to
                // setEcpm.
                StatReporter.reportToutiaoRequestSuccess(adConfig, requestSpentTime, getEcpm());

                if (adConfig.bidType == 1) {
                    listener.setEcpm(adConfig.price);
                } else {
                    listener.setEcpm(getEcpm());
                }
                // setEcpm has already run, so the price is in place when the dispatcher marks the
                // ad ready.
                listener.onLoaded();
            }

            // 广告加载成功，返回RewardVideoAd并设置交互监听。
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                // Stored as soon as the ad data arrives, before caching finishes, so show can
                // succeed before isLoaded() turns true.
                rewardVideoAd=ttRewardVideoAd;
                rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdVideoBarClick() {
                        listener.onClick();
                    }

                    @Override
                    public void onAdShow() {
                        listener.onShow();
                    }

                    @Override public void onAdClose() {
                        listener.onClose();
                    }

                    // A playback error goes through onError, which also clears the ready flag.
                    @Override public void onVideoError() {
                        String message = AdMessages.loadFailedWithoutCode("Reward Video", "Video Error");
                        Log2.info(TAG, message);
                        listener.onError(message);
                    }

                    // Reward comes only from onRewardArrived; this callback is ignored.
                    @Override public void onRewardVerify(boolean getReward, int amount, String name, int errCode, String errMsg) { }

                    @Override public void onVideoComplete() { }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardAmount, Bundle extraInfo) {
                        // An invalid reward is dropped without any callback.
                        if (isRewardValid) {
                            listener.onVideoAdComplete();
                        }
                    }

                    @Override public void onSkippedVideo() { }
                });
            }
        });
    }

    private void initAndLoad() {
        // 创建TTAdNative对象，用于调用广告请求接口。
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        loadAd(adConfig);
    }

    @Override
    protected void startLoad() {
        initAndLoad();
    }

    @Override
    public void biddingSuccess(int price, int ecpm, String adnName) {

    }

    @Override
    public void biddingFail(AdStatus adStatus) {

    }

    @Override public void showAd(final Activity context, AdConfig adConfig) {
        if (null != rewardVideoAd) {
            rewardVideoAd.showRewardVideoAd(context);
            // Cleared right after show, so a second showAd call reports not ready until the next
            // load.
            rewardVideoAd = null;
        } else {
            listener.onError(AdMessages.loadFailedWithoutCode("Reward Video", "AD not ready now!"));
        }
    }

    @Override
    protected String getTag() {
        // The SDK presence check looks for the manager class rather than the ad class.
        return "com.bytedance.sdk.openadsdk.TTAdManager";
    }

    @Override
    public int getEcpm() {
        return 0;
    }
}
