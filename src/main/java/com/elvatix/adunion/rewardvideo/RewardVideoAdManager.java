/*
 * Singleton entry point for rewarded video ads, keyed by position id. loadAd records the caller's
 * callback and rejects the request when the SDK context is unset or a config environment is
 * detected. It then looks up the position meta and creates or reuses a RewardVideoAdHandler for
 * that position. showAd and isAdReady only act once a handler exists for the id. Before that,
 * showAd reports an error through the stored callback and isAdReady returns false.
 */
package com.elvatix.adunion.rewardvideo;

import android.app.Activity;

import com.elvatix.adunion.base.BaseManager;
import com.elvatix.adunion.config.AdSdkConfig;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.h.config.AdUnionFacade;
import com.elvatix.adunion.listener.AdCallback;

import lib.common.kit.util.EnvironmentChecker;
import lib.common.kit.util.Log2;
import lib.common.kit.util.MainThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description:每个 rewardVideoAd 对应一个 AdCallback
 */
public class RewardVideoAdManager extends BaseManager {

    //每个 posId 对应一个controller
    private Map<String, RewardVideoAdHandler> adControllers;
    /**
     * Holds the latest callback for each position id. Each loadAd overwrites the previous one, and
     * showAd uses it to report not-ready errors.
     */
    private Map<String, AdCallback> callbacks;

    private RewardVideoAdManager() {
        this.adControllers = new ConcurrentHashMap<>();
        this.callbacks = new HashMap<>();
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization guarantees it is constructed only once.
     */
    private static class Holder {
        private static final RewardVideoAdManager INSTANCE = new RewardVideoAdManager();
    }

    public static RewardVideoAdManager getInstance() {
        return Holder.INSTANCE;
    }

    private static void notifyFailure(final AdCallback callback, final String errorMsg) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                callback.onError(errorMsg);
            }
        };
        // 永远在主线程请求信息
        ((MainThread) null).post(r);
    }

    /**
     * 展示广告
     *
     * @param postId 广告位置ID
     */
    public void showAd(Activity activity, String postId) {
        // If no handler exists yet and no callback was registered, this call does nothing.
        RewardVideoAdHandler adController = adControllers.get(postId);
        if (adController != null) {
            adController.showAd(activity);
        } else {
            AdCallback callback = callbacks.get(postId);
            if (callback != null) {
                callback.onError("AD not ready now!");
            }
        }
    }

    /**
     * 加载广告
     *
     * @param posId    点位Id
     * @param count    加载数量
     * @param callback 回调
     */
    public void loadAd(Activity activity, String posId, int count, AdCallback callback) {
        // The callback is stored before validation, so even a rejected load leaves it in place for
        // later showAd errors.
        callbacks.put(posId, callback);

        if (AdSdkConfig.getContext() == null) {
            notifyFailure(callback, "Mob4399 SDK need initialization first");
            return;
        }

        //检查当前环境是否异常
        if (EnvironmentChecker.isConfigEnvironment(AdSdkConfig.getContext())) {
            notifyFailure(callback, "当前处于配置环境，无法播放广告");
            return;
        }

        AdPositionMeta adPositionMeta = AdUnionFacade.getAdPosition("", posId);
        Log2.log("RewardVideoAdController", "positionId = " + posId +", adPositionMeta = " + adPositionMeta);
        if (adPositionMeta != null) {
            // One handler is reused per position, so repeated loads for the same id share its
            // state.
            RewardVideoAdHandler adController = adControllers.get(posId);
            if (adController == null) {
                adController = new RewardVideoAdHandler(adPositionMeta);
                adControllers.put(posId, adController);
            }

            adController.loadAd(activity, count, callbacks.get(posId));
        } else {
            notifyFailure(callback, "Can not load ad,please check the posId is correct");
        }
    }

    public boolean isAdReady(String postId) {
        RewardVideoAdHandler adController = adControllers.get(postId);
        if (adController != null) {
            return adController.isAdReady();
        }

        return false;
    }
}
