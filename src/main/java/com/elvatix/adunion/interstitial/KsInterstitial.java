/*
 * Loads and shows a KsInterstitialAd through KsAdSDK's load manager. loadAd clears ad, builds a
 * scene from the numeric unitId and keeps the first ad of the returned list. Only then are the
 * play config and interaction listener attached and the load reported. show, getEcpm and the
 * bidding calls all read the ad field, which stays null until a load succeeds. A win goes to
 * setBidEcpm and a loss to reportAdExposureFailed, both skipped for priceType 1.
 */
package com.elvatix.adunion.interstitial;

import lib.common.kit.util.Log2;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.elvatix.adunion.mapping.PlatformNameResolver;
import com.elvatix.adunion.message.AdMessages;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.status.AdStatus;

import java.util.List;

public class KsInterstitial extends BaseInterstitial {
    private static final String TAG = "b$g";

    private KsInterstitialAd ad;
    private KsVideoPlayConfig playConfig;

    @Override
    protected String getTag() {
        return "com.kwad.sdk.api.KsInterstitialAd";
    }

    @Override
    protected void doLoad() {
        loadAd();
    }

    private void loadAd() {
        // Cleared so that show refuses and getEcpm returns 0 until the new ad arrives.
        ad = null;
        // unitId must parse as a long: "123" becomes 123L, and a non-numeric id throws
        // NumberFormatException before any request is made.
        KsScene scene = new KsScene.Builder(Long.parseLong(slot.unitId)).build();
        KsLoadManager loadManager = KsAdSDK.getLoadManager();
        loadManager.loadInterstitialAd(scene, new KsLoadManager.InterstitialAdListener() {
            @Override
            public void onError(int code, String msg) {
                long intervalTime = System.currentTimeMillis() - intervalMillis;
                StatReporter.reportPlatform3RequestError(slot, intervalTime);
                callback.onFailed(AdMessages.loadFailedMessage("Interstitial", code, msg));
            }

            @Override
            public void onRequestResult(int adNumber) {
            }

            @Override
            public void onInterstitialAdLoad(List<KsInterstitialAd> adList) {
                // A null or empty list is sent to the host through onFailed.
                if (adList != null && adList.size() > 0) {
                    // Only the first ad is used, and any further ads in the list are ignored.
                    ad = adList.get(0);
                    playConfig = new KsVideoPlayConfig.Builder().videoSoundEnable(true).build();
                    // Attached before onLoaded so that events during show reach the proxy.
                    bindListener();

                    long intervalTime = System.currentTimeMillis() - intervalMillis;
                    StatReporter.reportPlatform3RequestSuccess(slot, intervalTime, getEcpm());
                    if (slot.priceType == 1) {
                        callback.setEcpm(slot.fixedPrice);
                    } else {
                        callback.setEcpm(getEcpm());
                    }
                    callback.onLoaded();
                } else {
                    long intervalTime = System.currentTimeMillis() - intervalMillis;
                    StatReporter.reportPlatform3RequestError(slot, intervalTime);
                    callback.onFailed("Interstitial load returned no ad");
                }
            }
        });
    }

    private void bindListener() {
        if (ad != null) {
            ad.setAdInteractionListener(new KsInterstitialAd.AdInteractionListener() {

                @Override
                public void onAdClicked() {
                    callback.onClick();
                }

                @Override
                public void onAdShow() {
                    callback.onShow();
                    Log2.info(TAG, "插屏广告曝光");
                }

                @Override
                public void onAdClosed() {
                    callback.onClose();
                }

                @Override
                public void onPageDismiss() {
                    Log2.info(TAG, "插屏广告关闭");
                }

                @Override
                public void onVideoPlayStart() {
                    Log2.info(TAG, "插屏广告播放开始");
                }

                @Override
                public void onVideoPlayEnd() {
                    Log2.info(TAG, "插屏广告播放完成");
                }

                @Override
                public void onVideoPlayError(int errorCode, int extra) {
                    // A playback error reaches the host as onFailed, which also clears the proxy's
                    // loaded flag.
                    callback.onFailed(AdMessages.loadFailedMessage("Interstitial", errorCode, String.valueOf(extra)));
                }

                @Override
                public void onSkippedAd() {
                    Log2.info(TAG, "插屏广告播放跳过");
                }
            });
        }
    }

    @Override
    public void show() {
        if (ad != null) {
            ad.showInterstitialAd(activity, playConfig);
        } else {
            // This message is passed as is, not through loadFailedWithoutCode, and no SDK class
            // check runs in this show.
            callback.onFailed("AD not ready now!");
        }
    }

    @Override
    public int getEcpm() {
        return ad == null ? 0 : ad.getECPM();
    }

    @Override
    public void biddingSuccess(int expectCostPrice, int ecpmLevel, String highestLossPrice) {
        if (getBidType() == 1) {
            return;
        }

        // Requires a loaded ad, since ad is null before the first successful load.
        ad.setBidEcpm(expectCostPrice, ecpmLevel);
    }

    @Override
    public void biddingFail(AdStatus adStatus) {
        if (getBidType() == 1) {
            return;
        }

        if (ad != null) {
            // reason is 2 when this ad had a positive eCPM and 3 otherwise; for example getEcpm 0
            // gives 3.
            int reason = getEcpm() > 0 ? 2 : 3;
            AdExposureFailedReason reportAdNetworkFailReason = new AdExposureFailedReason();
            reportAdNetworkFailReason.winEcpm = adStatus.winPrice; //竞胜ECPM
            reportAdNetworkFailReason.adnType = 2;
            // The winning platform is resolved to a name here, where the Baidu adapter maps it to
            // a code.
            reportAdNetworkFailReason.adnName = PlatformNameResolver.resolveName(adStatus.winPlatform);
            ad.reportAdExposureFailed(reason, reportAdNetworkFailReason);
        }
    }
}
