/*
 * Loads and shows a Baidu express interstitial and sends bidding outcomes back to the Baidu SDK.
 * BaseInterstitial.load calls doLoad once SDK init has finished. loadAd then builds a fresh
 * ExpressInterstitialAd whose listener turns SDK events into InterstitialCallbackProxy calls and
 * StatReporter request reports, timed from intervalMillis. The cached flag gates show and is set
 * only by onAdCacheSuccess. getEcpm and both bidding methods read the ad field, so they rely on
 * loadAd having created it.
 */
package com.elvatix.adunion.interstitial;

import android.text.TextUtils;

import lib.common.kit.util.Log2;
import lib.common.kit.util.SdkClassChecker;

import com.baidu.mobads.sdk.api.BiddingListener;
import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressInterstitialListener;
import com.elvatix.adunion.mapping.PlatformCodeMapper;
import com.elvatix.adunion.message.AdMessages;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.status.AdStatus;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class BaiduInterstitial extends BaseInterstitial {

    /**
     * Replaced on every loadAd. getEcpm, biddingSuccess and biddingFail call it directly, so they
     * assume a load has already run.
     */
    private ExpressInterstitialAd ad;
    private ExpressInterstitialListener listener;
    /**
     * True only from onAdCacheSuccess until the next loadAd. show refuses while it is false, even
     * after onADLoaded has fired.
     */
    private boolean cached;

    @Override
    protected void doLoad() {
        loadAd();
    }

    @Override
    protected String getTag() {
        // The base class probes this class name with SdkClassChecker to find out whether the Baidu
        // SDK is on the classpath before it loads.
        return "com.baidu.mobads.sdk.api.ExpressInterstitialAd";
    }

    private void loadAd() {
        Log2.debug("BaiduInterstitial", "load unityId = " + slot.unitId);
        // Reset before the new request so that show is refused until this request's ad has been
        // cached.
        cached = false;

        listener = new ExpressInterstitialListener() {

            @Override
            public void onAdCacheFailed() {
                Log2.trace("BaiduInterstitial", "onAdCacheFailed");
                // This SDK callback carries no error code, hence loadFailedWithoutCode. The
                // elapsed time is measured from intervalMillis, which is stamped when SDK init
                // finishes.
                String message = AdMessages.loadFailedWithoutCode("Interstitial", "onAdCacheFailed");
                Log2.debug("BaiduInterstitial", message);
                long intervalTime = System.currentTimeMillis() - intervalMillis;
                StatReporter.reportPlatform3RequestError(slot, intervalTime);
                callback.onFailed(message);
            }

            @Override
            public void onADLoaded() {
                // Loading alone does not make the ad showable; success reaches the host only from
                // onAdCacheSuccess.
                Log2.trace("BaiduInterstitial", "onADLoaded");
            }

            @Override
            public void onVideoDownloadSuccess() {
            }

            @Override
            public void onVideoDownloadFailed() {
            }

            @Override
            public void onAdCacheSuccess() {
                Log2.trace("BaiduInterstitial", "onAdCacheSuccess");
                // Set before callback.onLoaded so that show passes once the host hears of the
                // load.
                cached = true;
                long intervalTime = System.currentTimeMillis() - intervalMillis;
                StatReporter.reportPlatform3RequestSuccess(slot, intervalTime, getEcpm());
                // With priceType 1 the configured fixedPrice is passed on. Any other value passes
                // the parsed eCPM level from getEcpm.
                if (slot.priceType == 1) {
                    callback.setEcpm(slot.fixedPrice);
                } else {
                    callback.setEcpm(getEcpm());
                }
                callback.onLoaded();
            }

            @Override
            public void onAdFailed(int errorCode, String message) {
                // onAdFailed and onNoAd take the same path: a message with the SDK code, a
                // request-error report, then onFailed, which also clears the proxy's loaded flag.
                String content = AdMessages.loadFailedMessage("Interstitial", errorCode, message);
                Log2.debug("BaiduInterstitial", content);
                long intervalTime = System.currentTimeMillis() - intervalMillis;
                StatReporter.reportPlatform3RequestError(slot, intervalTime);
                callback.onFailed(content);
            }

            @Override
            public void onADExposed() {
                Log2.trace("BaiduInterstitial", "onADExposed");
                // The proxy also sends a show report here when its autoRefresh flag is set.
                callback.onShow();
            }

            @Override
            public void onADExposureFailed() {
                // Only logged. The host gets no callback, so the proxy's loaded flag keeps its
                // current value.
                Log2.trace("BaiduInterstitial", "onADExposureFailed");
            }

            @Override
            public void onAdClose() {
                Log2.trace("BaiduInterstitial", "onAdClose");
                // The proxy clears its loaded flag here, so isLoaded turns false once the ad is
                // closed.
                callback.onClose();
            }

            @Override
            public void onAdClick() {
                Log2.trace("BaiduInterstitial", "onAdClick");
                callback.onClick();
            }

            // Only onAdClose forwards onClose. onLpClosed marks the landing page closing while the
            // ad is still on screen.
            @Override
            public void onLpClosed() {
                Log2.trace("BaiduInterstitial", "onLpClosed");
            }

            @Override
            public void onNoAd(int errorCode, String message) {
                String content = AdMessages.loadFailedMessage("Interstitial", errorCode, message);
                Log2.debug("BaiduInterstitial", content);
                long intervalTime = System.currentTimeMillis() - intervalMillis;
                StatReporter.reportPlatform3RequestError(slot, intervalTime);
                callback.onFailed(content);
            }
        };
        // The ad is built with the application context, while show later passes the activity.
        ad = new ExpressInterstitialAd(activity.getApplicationContext(), slot.unitId);
        ad.setLoadListener(listener);
        // A fixed bid floor of 100 is sent with every request, whatever the slot settings.
        ad.setBidFloor(100);
        ad.load();
    }

    @Override
    public int getEcpm() {
        int price = 0;
        // The level comes back as a numeric string. Null or empty gives 0, and for example "350"
        // gives 350.
        String adECPMLVL = ad.getECPMLevel();
        if (!TextUtils.isEmpty(adECPMLVL)) {
            price = Integer.parseInt(adECPMLVL);
        }
        return price;
    }

    @Override
    public void show() {
        // Checked again at show time because show can be called without load having passed the
        // base class check.
        if (SdkClassChecker.isClassMissing("com.baidu.mobads.sdk.api.ExpressInterstitialAd")) {
            callback.onFailed(AdMessages.loadFailedWithoutCode("Interstitial",
                    AdMessages.sdkNotFoundMessage("com.baidu.mobads.sdk.api.ExpressInterstitialAd")));
            return;
        }
        // ad alone is not enough, since it exists as soon as loadAd runs, before caching
        // completes.
        if (ad != null && cached) {
            ad.show(activity);
        } else {
            callback.onFailed(AdMessages.loadFailedWithoutCode("Interstitial", "AD not ready now!"));
        }
    }

    @Override
    public void biddingSuccess(int ecpmLevel, int ecpmToShow, String adPlatform) {
        // getBidType returns slot.priceType. Units with priceType 1 send no bidding reports.
        if (getBidType() == 1) {
            return;
        }
        // The win report holds ecpmToShow as the price, the mapped platform code, the current time
        // in whole seconds and bid_t 3. LinkedHashMap keeps the keys in insertion order.
        LinkedHashMap<String, Object> failDetails = new LinkedHashMap<>();
        failDetails.put("ecpm", ecpmToShow);
        failDetails.put("adn", PlatformCodeMapper.mapCode(adPlatform));
        failDetails.put("ad_time", System.currentTimeMillis() / 1000);
        failDetails.put("bid_t", 3);

        BiddingListener biddingListener = new BiddingListener() {
            @Override
            public void onBiddingResult(boolean success, String msg, HashMap<String, Object> extra) {
                // The SDK's answer is only logged; it does not change the ad or the callback
                // state.
                Log2.info("BaiduInterstitial", "onBiddingResult-win: " + success + " msg信息：" + msg);
            }
        };

        // Needs the ad created by a previous loadAd.
        ad.biddingSuccess(failDetails, biddingListener);
    }

    @Override
    public void biddingFail(AdStatus adStatus) {
        if (getBidType() == 1) {
            return;
        }
        // Loss report: the winning price comes from adStatus.winPrice, and the winning platform is
        // adStatus.winPlatform mapped through PlatformCodeMapper.
        LinkedHashMap<String, Object> failDetails = new LinkedHashMap<>();
        failDetails.put("ecpm", adStatus.winPrice);
        failDetails.put("adn", PlatformCodeMapper.mapCode(adStatus.winPlatform));
        failDetails.put("ad_time", System.currentTimeMillis() / 1000);
        failDetails.put("bid_t", 3);
        // reason stays 900 only when getEcpm is negative. Any zero or positive value gives 203.
        String reasonStr = "900";
        if (getEcpm() >= 0) {
            reasonStr = "203";
        }
        failDetails.put("reason", reasonStr);

        BiddingListener biddingListener = new BiddingListener() {
            @Override
            public void onBiddingResult(boolean success, String msg, HashMap<String, Object> extra) {
                Log2.info("BaiduInterstitial", "onBiddingResult-loss: " + success + " msg信息：" + msg);
            }
        };
        // Sent on the same ad instance as the load, so it needs a previous loadAd.
        ad.biddingFail(failDetails, biddingListener);
    }
}
