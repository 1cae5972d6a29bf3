/*
 * Loads and shows a UnifiedInterstitialAD. loadAd keeps one ad per activity, applies the video
 * options and calls loadAD, and the listener reports timing and forwards outcomes to the proxy.
 * adReady becomes true only in onRenderSuccess. It is cleared on each new load, on any load
 * failure and after every show attempt, so each load allows one show attempt. Bidding outcomes go
 * to sendWinNotification and sendLossNotification unless priceType is 1.
 */
package com.elvatix.adunion.interstitial;

import android.app.Activity;

import lib.common.kit.util.Log2;
import lib.common.kit.util.SdkClassChecker;

import com.elvatix.adunion.message.AdMessages;
import com.elvatix.adunion.h.config.StatReporter;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;
import com.elvatix.adunion.status.AdStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GdtInterstitial extends BaseInterstitial {
    private static final String TAG = "b$e";

    /**
     * Kept apart from the proxy's loaded flag. show checks this one, and it is cleared after each
     * show attempt.
     */
    private AtomicBoolean adReady = new AtomicBoolean(false);
    private UnifiedInterstitialAD ad;
    /**
     * The activity the current ad was built with, compared by identity in loadAd.
     */
    private Activity adActivity;

    @Override
    protected String getTag() {
        return "com.qq.e.ads.interstitial2.UnifiedInterstitialAD";
    }

    @Override
    protected void doLoad() {
        loadAd();
    }

    private void loadAd() {
        // Cleared first so that show is refused while the request is in flight.
        adReady.set(false);
        Log2.debug(TAG, "load unityId = " + slot.unitId);
        // The ad and its listener are reused on later loads from the same activity; for another
        // activity the old ad is destroyed and a new one is built.
        if (ad == null || adActivity != activity) {
            if (ad != null) {
                // The old ad is released before its replacement is built for the new activity.
                ad.destroy();
            }
            adActivity = activity;
            ad = new UnifiedInterstitialAD(activity, slot.unitId, new UnifiedInterstitialADListener() {
                @Override
                public void onADReceive() {
                }

                @Override
                public void onVideoCached() {
                }

                @Override
                public void onNoAD(AdError adError) {
                    // The error report and the adReady reset happen even when adError is null, but
                    // the host hears of the failure only when adError is present.
                    long intervalTime = System.currentTimeMillis() - intervalMillis;
                    StatReporter.reportPlatform3RequestError(slot, intervalTime);
                    if (adError != null) {
                        String error = AdMessages.loadFailedMessage("Interstitial", adError.getErrorCode(), adError.getErrorMsg());
                        Log2.debug(TAG, error);
                        callback.onFailed(error);
                    }
                    adReady.set(false);
                }

                @Override
                public void onADOpened() {
                }

                @Override
                public void onADExposure() {
                    callback.onShow();
                }

                @Override
                public void onADClicked() {
                    callback.onClick();
                }

                @Override
                public void onADLeftApplication() {
                }

                @Override
                public void onADClosed() {
                    callback.onClose();
                }

                @Override
                public void onRenderSuccess() {
                    // Success is taken at render time and not at onADReceive, so reporting, eCPM
                    // and onLoaded all wait until the ad has rendered.
                    long intervalTime = System.currentTimeMillis() - intervalMillis;
                    StatReporter.reportPlatform3RequestSuccess(slot, intervalTime, getEcpm());
                    if (slot.priceType == 1) {
                        callback.setEcpm(slot.fixedPrice);
                    } else {
                        callback.setEcpm(getEcpm());
                    }
                    callback.onLoaded();
                    adReady.set(true);
                }

                @Override
                public void onRenderFail() {
                    // No SDK code is available for a render failure.
                    String msg = AdMessages.loadFailedWithoutCode("Interstitial", "Render Fail");
                    Log2.debug(TAG, msg);
                    callback.onFailed(msg);
                    adReady.set(false);
                }
            });
        }
        // The options are applied again on every load, including loads that reuse the existing ad.
        configureVideo();
        ad.loadAD();
    }

    @Override
    public void show() {
        if (SdkClassChecker.isClassMissing("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")) {
            callback.onFailed(AdMessages.loadFailedWithoutCode("Interstitial",
                    AdMessages.sdkNotFoundMessage("com.qq.e.ads.interstitial2.UnifiedInterstitialAD")));
            return;
        }
        // adReady covers the render step. isValid is checked separately below before the ad is
        // shown.
        if (ad == null || !adReady.get()) {
            callback.onFailed(AdMessages.loadFailedWithoutCode("Interstitial", "AD not ready now!"));
            return;
        }
        // ad is non-null here because of the previous check. isValid decides whether the loaded ad
        // can still be shown.
        if (ad != null && ad.isValid()) {
            ad.show();
        } else {
            String error = AdMessages.loadFailedWithoutCode("Interstitial", "广告素材未缓存成功！");
            Log2.debug(TAG, error);
            callback.onFailed(error);
        }
        // Cleared whether the ad was shown or refused, so a second show needs a new load.
        adReady.set(false);
    }

    @Override
    public int getEcpm() {
        // Needs the ad built by loadAd.
        return ad.getECPM();
    }

    @Override
    public void biddingSuccess(int expectCostPrice, int ecpmLevel, String highestLossPrice) {
        if (getBidType() == 1) {
            return;
        }
        // Sends the first two arguments under the SDK's key names.
        Map<String, Object> info = new HashMap<>();
        info.put("expectCostPrice", expectCostPrice);
        info.put("highestLossPrice", ecpmLevel);
        ad.sendWinNotification(info);
    }

    @Override
    public void biddingFail(AdStatus adStatus) {
        if (getBidType() == 1) {
            return;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("winPrice", adStatus.winPrice);    //竞胜价格
        // lossReason is 1 when this ad had a positive eCPM and 2 otherwise; for example getEcpm 0
        // gives 2.
        info.put("lossReason", getEcpm() > 0 ? 1 : 2);
        info.put("adnId", 2);
        ad.sendLossNotification(info);
    }

    private void configureVideo() {
        // 设置视频参数
        VideoOption option = new VideoOption.Builder()
                .setAutoPlayMuted(false)               //是否自动播放时静音 true:是   false:否
                .setAutoPlayPolicy(0)    //播放策略
                .build();
        ad.setVideoOption(option);

        //设置视频最长时间
        ad.setMaxVideoDuration(30);
    }
}
