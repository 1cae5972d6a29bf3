/*
 * Loads one reward video through the SDK's load manager and keeps the first ad of the returned
 * list. It then attaches an interaction listener that forwards click, close, show, playback-error
 * and reward events to the dispatcher. Load success is reported from onAdReady, after that
 * listener is set, with the fixed price or live eCPM passed to setEcpm before onLoaded. Bidding
 * calls and showAd need ksRewardVideoAd to be set, and showAd also needs it to be enabled. adType
 * 2 switches playback to landscape.
 */
package com.elvatix.adunion.rewardvideo;

import android.app.Activity;

import lib.common.kit.util.Log2;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.elvatix.adunion.mapping.PlatformNameResolver;
import com.elvatix.adunion.message.AdMessages;
import com.elvatix.adunion.status.AdStatus;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.core.model.AdConfig;

import java.util.List;
import java.util.Map;

/**
 * 激励视频 快手 适配层
 */
public class KsRewardVideoAdapter extends RewardVideoAdapterBase {
    /**
     * Holds the first ad of the latest load. It is reset to null when each load starts, so an
     * earlier ad is neither shown nor bid on while the new request runs.
     */
    private KsRewardVideoAd ksRewardVideoAd;

    private void loadAd() {
        Log2.info("KsRewardVideoAd", "load unityId = " + adConfig.unityId);
        ksRewardVideoAd = null;

        // adConfig.unityId must parse as a long, e.g. "123456"; otherwise Long.parseLong throws
        // before any request is made.
        KsScene scene = new KsScene.Builder(Long.parseLong(adConfig.unityId)).build();
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, new KsLoadManager.RewardVideoAdListener() {

            @Override
            public void onError(int error, String msg) {
                // Time is measured from intervalMillis, which the base class stamps after init and
                // before startLoad.
                long requestSpentTime = System.currentTimeMillis() - intervalMillis;
                StatReporter.reportToutiaoRequestError(adConfig, requestSpentTime);

                listener.onError(AdMessages.loadFailedMessage("Reward Video", error, msg));
            }

            // Only onRewardVideoAdLoad drives the load; this result callback is ignored.
            @Override
            public void onRewardVideoResult(List<KsRewardVideoAd> adList) {

            }

            @Override
            public void onRewardVideoAdLoad(List<KsRewardVideoAd> adList) {
                // An empty or null list is sent to the caller as an error.
                if (adList != null && adList.size() > 0) {
                    // Only the first ad is kept; any others in the list are dropped.
                    ksRewardVideoAd = adList.get(0);

                    onAdReady();
                } else {
                    long requestSpentTime = System.currentTimeMillis() - intervalMillis;
                    StatReporter.reportToutiaoRequestError(adConfig, requestSpentTime);
                    listener.onError("Reward Video load returned no ad");
                }
            }
        });
    }

    /**
     * 广告已加载，后续的广告操作
     */
    private void onAdReady() {
        // Needs an enabled ad. The interaction listener is attached before onLoaded is sent, so it
        // is in place before the caller can call showAd.
        if (ksRewardVideoAd != null) {
            if (ksRewardVideoAd.isAdEnable()) {
                ksRewardVideoAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                    // The flag is fresh for each loaded ad, because every onAdReady call creates a
                    // new listener.
                    private boolean completeReported;

                    @Override public void onAdClicked() {
                        listener.onClick();
                    }

                    @Override
                    public void onPageDismiss() {
                        listener.onClose();
                    }

                    @Override
                    public void onVideoPlayError(int what, int extra) {
                        // Playback errors go out as load-failure messages, with what as the code
                        // and extra as the text. For example, what 1 and extra -5 give code 1 and
                        // the message "-5".
                        listener.onError(AdMessages.loadFailedMessage("Reward Video", what, String.valueOf(extra)));
                    }

                    @Override
                    public void onVideoSkipToEnd(long playDuration) {

                    }

                    @Override
                    public void onVideoPlayEnd() {
                        // The end of playback counts as completion as well as onRewardVerify;
                        // onVideoAdComplete is called at most once per view.
                        if (!completeReported) {
                            completeReported = true;
                            listener.onVideoAdComplete();
                        }
                    }

                    @Override
                    public void onVideoPlayStart() {
                        // Show is reported when playback starts, not on a separate exposure event.
                        listener.onShow();
                    }

                    @Override
                    public void onRewardVerify() {
                        if (!completeReported) {
                            completeReported = true;
                            listener.onVideoAdComplete();
                        }
                    }

                    // These extra reward callbacks are ignored. Completion relies on the
                    // no-argument onRewardVerify and on onVideoPlayEnd.
                    @Override
                    public void onRewardVerify(Map<String,Object> map) {

                    }

                    @Override
                    public void onExtraRewardVerify(int type) {

                    }

                    @Override
                    public void onRewardStepVerify(int taskType, int step) {

                    }
                });

                // Timing and the eCPM are reported only for an enabled ad, right after its
                // listener is attached.
                long requestSpentTime = System.currentTimeMillis() - intervalMillis;
                StatReporter.reportToutiaoRequestSuccess(adConfig, requestSpentTime, getEcpm());

                if (adConfig.bidType == 1) {
                    listener.setEcpm(adConfig.price);
                } else {
                    listener.setEcpm(getEcpm());
                }
                listener.onLoaded();
            }
        }
    }

    private KsVideoPlayConfig buildVideoPlayConfig() {
        KsVideoPlayConfig videoPlayConfig = null;
        // Any adType other than 2 yields null, which showAd passes to the SDK as is.
        if (adType == 2) {
            videoPlayConfig = new KsVideoPlayConfig.Builder().showLandscape(true).build();
        }
        return videoPlayConfig;
    }

    @Override
    protected void startLoad() {
        loadAd();
    }

    @Override
    public void biddingSuccess(int price, int ecpm, String adnName) {
        // Skipped for fixed-price slots and when no ad has loaded; price and ecpm go straight to
        // the SDK.
        if (getBidType() != 1 && ksRewardVideoAd != null) {
            ksRewardVideoAd.setBidEcpm(price, ecpm);
        }
    }

    @Override
    public void biddingFail(AdStatus adStatus) {
        if (getBidType() == 1 || ksRewardVideoAd == null) {
            return;
        }

        // 该值含义为本次竞价失败的原因
        int lossReason = getEcpm() > 0 ? 2 : 3;
        AdExposureFailedReason adExposureFailedReason = new AdExposureFailedReason();
        adExposureFailedReason.winEcpm = adStatus.winPrice;
        //竞胜的adn id
        adExposureFailedReason.adnType = 2;
        // The winning platform is turned into a name for the SDK's failure report.
        adExposureFailedReason.adnName = PlatformNameResolver.resolveName(adStatus.winPlatform);

        ksRewardVideoAd.reportAdExposureFailed(lossReason, adExposureFailedReason);
    }

    @Override
    public void showAd(final Activity context, AdConfig adConfig) {

        // Needs both a loaded ad and isAdEnable(). This error text is sent raw, without the
        // load-failure wrapper used for other errors.
        if (null == ksRewardVideoAd || !ksRewardVideoAd.isAdEnable()) {
            listener.onError("AD not ready now!");
            return;
        }


        ksRewardVideoAd.showRewardVideoAd(context, buildVideoPlayConfig());
    }

    @Override
    public int getEcpm() {
        // Returns 0 before any ad has loaded, so stats and bidding code can call this without a
        // null ad.
        if (ksRewardVideoAd == null) {
            return 0;
        }

        return ksRewardVideoAd.getECPM();
    }

    @Override
    protected String getTag() {
        return "com.kwad.sdk.api.KsRewardVideoAd";
    }
}
