/*
 * Each doLoad creates a TTAdNative for the current activity and requests a preloaded full-screen
 * video for unitId. onFullScreenVideoAdLoad stores the ad and binds its interaction listener. The
 * host is told of the load only once the video has been cached. show consumes the stored ad, so
 * each load gives at most one show.
 */
package com.elvatix.adunion.interstitial;

import lib.common.kit.util.Log2;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.elvatix.adunion.message.AdMessages;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.status.AdStatus;

/**
 * Interstitial unit using the full-screen video ad. getEcpm is always 0, and bidding reports do
 * nothing.
 */
public class TtInterstitial extends BaseInterstitial {
    private static final String TAG = "b$h";

    /**
     * Rebuilt on each load so that it uses the activity passed to the latest load.
     */
    private TTAdNative adNative = null;
    /**
     * Set when the SDK delivers the ad and cleared by show.
     */
    private TTFullScreenVideoAd ad;

    @Override
    protected String getTag() {
        return "com.bytedance.sdk.openadsdk.TTAdNative";
    }

    @Override
    protected void doLoad() {
        initAndLoad();
    }

    private void initAndLoad() {
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        // Passes the inherited slot config. Inside loadAd the name slot refers to the SDK's AdSlot
        // instead.
        loadAd(slot);
    }

    private void loadAd(final AdConfig config) {
        Log2.debug(TAG, "load unityId = " + config.unitId);

        // This local AdSlot hides the inherited slot field, so the callbacks read the unit's
        // settings through config.
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(config.unitId)         //广告位id
                .setSupportDeepLink(true)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();
        adNative.loadFullScreenVideoAd(slot, new TTAdNative.FullScreenVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                long intervalTime = System.currentTimeMillis() - intervalMillis;
                StatReporter.reportPlatform3RequestError(config, intervalTime);
                String content = AdMessages.loadFailedMessage("Interstitial", code, message);
                Log2.debug(TAG, content);
                callback.onFailed(content);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // Qualified because the parameter hides the field.
                TtInterstitial.this.ad = ad;
                // bindAdListener works on this.ad, which was just set to the same object.
                bindAdListener(ad);
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                long intervalTime = System.currentTimeMillis() - intervalMillis;
                // getEcpm is always 0, so units whose priceType is not 1 pass on 0.
                StatReporter.reportPlatform3RequestSuccess(config, intervalTime, getEcpm());
                if (config.priceType == 1) {
                    callback.setEcpm(config.fixedPrice);
                } else {
                    callback.setEcpm(getEcpm());
                }
                callback.onLoaded();
            }
        });
    }

    private void bindAdListener(TTFullScreenVideoAd ad) {
        this.ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdShow() {
                callback.onShow();
            }

            @Override
            public void onAdVideoBarClick() {
                // A tap on the video bar counts as a click.
                callback.onClick();
            }

            @Override
            public void onAdClose() {
                callback.onClose();
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onSkippedVideo() {
            }
        });
    }

    @Override
    public void show() {
        if (ad != null && activity != null) {
            ad.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
            // Cleared right after show, so a second show fails until the next load completes.
            ad = null;
        } else {
            callback.onFailed(AdMessages.loadFailedWithoutCode("Interstitial", "AD not ready now!"));
        }
    }

    @Override
    public int getEcpm() {
        return 0;
    }

    @Override
    public void biddingSuccess(int expectCostPrice, int ecpmLevel, String highestLossPrice) {

    }

    @Override
    public void biddingFail(AdStatus adStatus) {

    }
}
