/*
 * Adapts the SDK's RewardVideoAd to the shared reward-video flow. startLoad runs after platform
 * init succeeds; it builds the ad with the configured unit id and an inner listener, then loads
 * it. The listener turns SDK events into dispatcher calls and reports load timing. Load success
 * counts only once the video is cached. Bidding results go back to the SDK as maps of eCPM, mapped
 * winning network, time in seconds and bid type, and are skipped for fixed-price slots. showAd
 * reports an error unless a load has already created the ad object.
 */
package com.elvatix.adunion.rewardvideo;

import android.app.Activity;
import android.text.TextUtils;

import lib.common.kit.util.Log2;

import com.baidu.mobads.sdk.api.BiddingListener;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.elvatix.adunion.message.AdMessages;
import com.elvatix.adunion.mapping.PlatformCodeMapper;
import com.elvatix.adunion.status.AdStatus;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.core.model.AdConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 激励视频 百度 适配层
 */
public class BaiduRewardVideoAdapter extends RewardVideoAdapterBase {
    /**
     * Created anew on each load and kept for show, bidding reports and eCPM lookups; it stays null
     * until the first startLoad.
     */
    private RewardVideoAd rewardVideoAd;

    private void loadAd() {
        // Uses the application context, not the activity. The listener is an inner
        // BaiduAdListener, so its callbacks read this adapter's adConfig, intervalMillis and
        // dispatcher.
        rewardVideoAd = new RewardVideoAd(activity.getApplicationContext(), adConfig.unityId, new BaiduAdListener());
        //可选的配置：用来请求参数配置下载弹窗
        rewardVideoAd.setDownloadAppConfirmPolicy(3);

        //可选的其他配置：
        //1) 用来透出title信息
        RequestParameters requestParameters = new RequestParameters.Builder()
                .addCustExt("sex", "1")
                .addCustExt("page_title", "测试书名")
                .build();

        // Request parameters are attached before load() is called. The outcome arrives later
        // through BaiduAdListener, not as a return value.
        rewardVideoAd.setRequestParameters(requestParameters);
        rewardVideoAd.load();
    }

    @Override
    protected void startLoad() {
        loadAd();
    }

    @Override
    public void biddingSuccess(int price, int ecpm, String adnName) {
        // Fixed-price slots (bid type 1) take no part in bidding, so no result is sent to the SDK.
        if (getBidType() == 1) {
            return;
        }
        // LinkedHashMap keeps the keys in insertion order in the map handed to the SDK.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("ecpm", ecpm);
        map.put("adn", PlatformCodeMapper.mapCode(adnName));
        // Milliseconds are cut to whole seconds, e.g. 12345678 ms becomes 12345.
        map.put("ad_time", System.currentTimeMillis() / 1000);
        map.put("bid_t", 3);
        // The listener only logs the SDK's answer and changes no adapter state.
        BiddingListener listener = new BiddingListener() {
            @Override
            public void onBiddingResult(boolean winOrLoss, String msg, HashMap<String, Object> map) {
                //winOrLoss 表示返回的状态，msg 是状态描述，map 是一些透传信息
                Log2.debug("BaiduRewardVideo", "onBiddingResult-win: " + winOrLoss + " msg信息：" + msg);
            }
        };
        rewardVideoAd.biddingSuccess(map, listener);
    }

    @Override
    public void biddingFail(AdStatus adStatus) {
        if (getBidType() == 1) {
            return;
        }

        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        // In a loss, adStatus.winPrice holds the winning price and adStatus.winPlatform the winning
        // network's name; the other adapters read them the same way.
        map.put("ecpm", adStatus.winPrice);
        map.put("adn", PlatformCodeMapper.mapCode(adStatus.winPlatform));
        map.put("ad_time", System.currentTimeMillis() / 1000);
        map.put("bid_t", 3);
        // The reason depends on this ad's own eCPM: a negative value picks "900", and zero or
        // above picks "203". An empty eCPM string counts as 0 and so picks "203".
        map.put("reason", getEcpm() < 0 ? "900" : "203");
        BiddingListener listener = new BiddingListener() {
            @Override
            public void onBiddingResult(boolean winOrLoss, String msg, HashMap<String, Object> map) {
                //winOrLoss 表示返回的状态，msg 是状态描述，map 是一些透传信息
                Log2.debug("BaiduRewardVideo", "onBiddingResult-loss: " + winOrLoss + " msg信息：" + msg);
            }
        };
        rewardVideoAd.biddingFail(map, listener);
    }

    @Override
    public void showAd(Activity context, AdConfig adConfig) {
        // Checks only that a load created the ad object, not that its video is cached; readiness
        // is tracked separately through isLoaded().
        if (null != rewardVideoAd) {
            rewardVideoAd.show();
        } else {
            listener.onError(AdMessages.loadFailedWithoutCode("Reward Video", "AD not ready now!"));
        }
    }

    @Override
    protected String getTag() {
        return "com.baidu.mobads.sdk.api.RewardVideoAd";
    }

    @Override
    public int getEcpm() {
        // The SDK gives the eCPM as a string: "120" yields 120, and an empty or null string yields
        // 0. Needs rewardVideoAd to have been created by a load.
        String ecpm = rewardVideoAd.getECPMLevel();
        if (!TextUtils.isEmpty(ecpm)) {
            return Integer.parseInt(ecpm);
        }
        return 0;
    }

    /**
     * A non-static inner class, so each callback reaches the enclosing adapter's state. A new
     * instance is created on each load.
     */
    class BaiduAdListener implements RewardVideoAd.RewardVideoAdListener {

        /**
         * 视频缓存成功
         */
        @Override
        public void onVideoDownloadSuccess() {
            // The load counts as successful only once the video is cached, not at onAdLoaded, so
            // isLoaded() stays false until this point.
            long requestSpentTime = System.currentTimeMillis() - intervalMillis;
            // requestSpentTime is measured from intervalMillis, which the base class stamps just
            // before startLoad.
            StatReporter.reportToutiaoRequestSuccess(adConfig, requestSpentTime, getEcpm());
            Log2.debug("BaiduRewardVideo", "onVideoDownloadSuccess,isReady=" + rewardVideoAd.isReady());
            // Fixed-price slots (bidType 1) pass their configured price to setEcpm. All
            // other slots pass the live eCPM.
            if (adConfig.bidType == 1) {
                listener.setEcpm(adConfig.price);
            } else {
                listener.setEcpm(getEcpm());
            }
            // setEcpm comes before onLoaded, so the price is in place by the time the dispatcher
            // marks the ad ready and notifies the caller.
            listener.onLoaded();
        }

        /**
         * 视频缓存失败
         */
        @Override
        public void onVideoDownloadFailed() {
            Log2.debug("BaiduRewardVideo", "onVideoDownloadFailed");
            long requestSpentTime = System.currentTimeMillis() - intervalMillis;
            StatReporter.reportToutiaoRequestError(adConfig, requestSpentTime);

            String errMsg = AdMessages.loadFailedWithoutCode("Reward Video", "视频缓存失败，请重新加载");
            Log2.info("BaiduRewardVideo", errMsg);
            // The dispatcher's onError also clears its ready flag, so isLoaded() turns false.
            listener.onError(errMsg);
        }

        /**
         * 广告关闭
         */
        @Override
        public void onAdClose(float playScale) {
            Log2.debug("BaiduRewardVideo", "onAdClose" + playScale);
            // Before resetting its state, the dispatcher reports an unfinished view if no reward
            // was seen.
            listener.onClose();
        }

        /**
         * 广告展示
         */
        @Override
        public void onAdShow() {
            Log2.debug("BaiduRewardVideo", "onAdShow");
            listener.onShow();
        }

        /**
         * 广告点击
         */
        @Override
        public void onAdClick() {
            Log2.debug("BaiduRewardVideo", "onAdClick");
            listener.onClick();
        }

        /**
         * 广告Skip
         */
        @Override
        public void onAdSkip(float playScale) {
            // Skip is only logged; reward is driven by onRewardVerify alone.
            Log2.debug("BaiduRewardVideo", "onSkip: " + playScale);
        }

        /**
         * 播放完成
         */
        @Override
        public void playCompletion() {
            Log2.debug("BaiduRewardVideo", "playCompletion");
        }

        /**
         * 是否发放奖励
         */
        @Override
        public void onRewardVerify(boolean rewardVerify) {
            Log2.debug("BaiduRewardVideo", "onRewardVerify: " +rewardVerify);
            // Only a verified reward reaches the caller as onVideoAdComplete; false is logged and
            // ignored.
            if (rewardVerify) {
                listener.onVideoAdComplete();
            }
        }

        /**
         * 广告数据请求成功
         */
        @Override
        public void onAdLoaded() {
            // Nothing is reported here. The load finishes in onVideoDownloadSuccess or fails in
            // onVideoDownloadFailed.
            Log2.debug("BaiduRewardVideo", "onAdLoaded, 广告请求成功，等待物料缓存");
        }

        /**
         * 广告数据请求失败
         */
        @Override
        public void onAdFailed(String reason) {
            long requestSpentTime = System.currentTimeMillis() - intervalMillis;
            StatReporter.reportToutiaoRequestError(adConfig, requestSpentTime);

            // The SDK's reason text is passed through unchanged inside the formatted message.
            String errMsg = AdMessages.loadFailedWithoutCode("Reward Video", reason);
            Log2.info("BaiduRewardVideo", errMsg);
            listener.onError(errMsg);
        }
    }
}
