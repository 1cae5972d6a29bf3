/*
 * The adapter itself implements the SDK's reward listener, so the SDK object created in loadAd
 * calls back directly into this class. Success is reported only in onVideoCached, which sets the
 * eCPM and then calls onLoaded; onADLoad does nothing. Errors, clicks, exposure, close and reward
 * are forwarded to the dispatcher. Win and loss notices go to the SDK except for fixed-price
 * slots.
 */
package com.elvatix.adunion.rewardvideo;

import android.app.Activity;

import lib.common.kit.util.Log2;

import com.elvatix.adunion.message.AdMessages;
import com.elvatix.adunion.status.AdStatus;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.core.model.AdConfig;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

/**
 * 激励视频 腾讯adapter
 */
public class QqRewardVideoAdapter extends RewardVideoAdapterBase implements RewardVideoADListener {
    private static final String TAG = "b$e";
    /**
     * Replaced on every load. Bidding calls and getEcpm assume a load has already set it.
     */
    private RewardVideoAD rewardVideoAd;

    private void loadAd() {
        Log2.info(TAG, "load unityId = " + adConfig.unityId);
        // Passing this as the listener routes every callback below to this adapter for the current
        // request.
        rewardVideoAd = new RewardVideoAD(activity, adConfig.unityId, this);
        rewardVideoAd.loadAD();
    }

    @Override
    protected void startLoad() {
        loadAd();
    }

    @Override
    public void biddingSuccess(int price, int ecpm, String adnName) {
        if (getBidType() == 1) {
            return;
        }
        Map<String,Object> winInfo = new HashMap<>();
        winInfo.put("expectCostPrice",price);
        // The value sent here is ecpm as passed in.
        winInfo.put("highestLossPrice",ecpm);
        rewardVideoAd.sendWinNotification(winInfo);
    }

    @Override
    public void biddingFail(AdStatus adStatus) {
        if (getBidType() == 1) {
            return;
        }
        Map<String,Object> lossInfo = new HashMap<>();
        lossInfo.put("winPrice",adStatus.winPrice);
        // 1 when this ad had a positive eCPM, 2 otherwise.
        lossInfo.put("lossReason",getEcpm()>0?1:2);
        lossInfo.put("adnId",2);
        rewardVideoAd.sendLossNotification(lossInfo);
    }

    @Override
    public void showAd(Activity context, AdConfig adConfig) {
        if (null == rewardVideoAd) {
            listener.onError(AdMessages.loadFailedWithoutCode("Reward Video", "AD not ready now!"));
            return;
        }

        // An invalid ad gives an error. A valid ad that was already shown is silently skipped, so
        // a second showAd call gets no callback at all.
        if (rewardVideoAd.isValid()) {
            if (!rewardVideoAd.hasShown()) {
                rewardVideoAd.showAD(context);
            }
        } else {
            listener.onError(AdMessages.loadFailedWithoutCode("Reward Video", "广告素材未缓存成功！"));
        }
    }

    @Override
    protected String getTag() {
        return "com.qq.e.ads.rewardvideo.RewardVideoAD";
    }

    @Override
    public int getEcpm() {
        // Needs a prior load, since rewardVideoAd is dereferenced directly.
        return rewardVideoAd.getECPM();
    }

    @Override
    public void onADClick() {
        listener.onClick();
    }

    @Override
    public void onADClose() {
        listener.onClose();
    }

    @Override
    public void onADExpose() {
        // The caller's onShow is driven by exposure; onADShow does nothing.
        listener.onShow();
    }

    @Override
    public void onADLoad() {

    }

    @Override
    public void onADShow() {


    }

    @Override public void onError(AdError adError) {
        long requestSpentTime = System.currentTimeMillis() - intervalMillis;
        StatReporter.reportToutiaoRequestError(adConfig, requestSpentTime);

        // A null error is still reported, as a no-fill message.
        if (adError != null) {
            String message = AdMessages.loadFailedMessage("Reward Video", adError.getErrorCode(), adError.getErrorMsg());
            Log2.info(TAG, message);
            listener.onError(message);
        } else {
            listener.onError("no ad filling");
        }

    }

    @Override
    public void onReward(Map<String, Object> map) {
        // Every reward callback is forwarded; its map is unused.
        listener.onVideoAdComplete();

    }

    @Override
    public void onVideoCached() {
        long requestSpentTime = System.currentTimeMillis() - intervalMillis;
        StatReporter.reportToutiaoRequestSuccess(adConfig, requestSpentTime, getEcpm());
        // Fixed-price slots report their configured price, and others report the SDK's eCPM. Both
        // happen before onLoaded so the value is set when ready turns true.
        if (adConfig.bidType == 1) {
            listener.setEcpm(adConfig.price);
        } else {
            listener.setEcpm(getEcpm());
        }
        listener.onLoaded();

    }

    @Override
    public void onVideoComplete() {


    }

}
