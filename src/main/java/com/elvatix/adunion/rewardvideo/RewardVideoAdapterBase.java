/*
 * Shared load path for reward-video adapters. loadAd stores the activity, config and orientation
 * and wires the caller's callback into the dispatcher. It refuses the request if it is throttled
 * or the platform SDK class is absent. Otherwise it waits for platform init; on success it stamps
 * intervalMillis and calls the subclass's startLoad, and subclasses report through listener,
 * timing requests from intervalMillis.
 */
package com.elvatix.adunion.rewardvideo;

import android.app.Activity;

import lib.common.kit.util.SdkClassChecker;

import com.elvatix.adunion.message.AdMessages;
import com.elvatix.adunion.init.InitializeManager;

import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.h.platform.AdPlatform;
import com.elvatix.adunion.h.throttle.ThrottledTask;
import com.elvatix.adunion.listener.AdCallback;

/**
 * 激励视频广告: 优量汇、穿山甲、快手、百度等平台的抽象层
 */
public abstract class RewardVideoAdapterBase extends ThrottledTask implements RewardVideoAdLoader {
    protected Activity activity;
    protected AdConfig adConfig;
    /**
     * One dispatcher per adapter, kept across loads; setListener only swaps the outer callback.
     */
    protected RewardVideoDispatcher listener = new RewardVideoDispatcher(true);
    protected int adType;//2表示横屏

    @Override
    public void loadAd(final Activity context, final AdConfig adConfig, int adType, AdCallback listener) {
        this.listener.setListener(listener);
        this.listener.setAdPosition(adConfig);
        this.adConfig = adConfig;
        this.activity = context;
        this.adType = adType;
        // This rejection goes to the caller's callback directly, bypassing the dispatcher, so the
        // ready flag is left as is and no main-thread post is made.
        if (isThrottled(adConfig.frequencyLimit)) {
            listener.onError(AdMessages.frequencyLimitMessage(adConfig.frequencyLimit));
            return;
        }

        // getTag() names a class from the platform SDK; if that class is absent, the load stops
        // before init.
        if (SdkClassChecker.isClassMissing(getTag())) {
            this.listener.onError(AdMessages.loadFailedWithoutCode("Reward Video", AdMessages.sdkNotFoundMessage(getTag())));
            return;
        }

        InitializeManager.load(adConfig, new com.elvatix.adunion.callback.AdCallback() {
            @Override
            public void onLoaded() {
                // Stamped only after init succeeds, so request timing excludes SDK initialization.
                intervalMillis = System.currentTimeMillis();
                startLoad();
            }

            @Override
            public void onFailed() {
                String platformName = AdPlatform.getPlatformName(adConfig.platformCode);
                RewardVideoAdapterBase.this.listener.onError(platformName + " Channel SDK Init failed");
            }
        });
    }

    /**
     * 完成广告的加载
     */
    protected abstract void startLoad();

    @Override
    public boolean isLoaded() {
        // True from a dispatcher onLoaded until the next onError or onClose.
        return listener.isReady();
    }

    @Override
    public int getBidType() {
        // Needs a prior loadAd, because adConfig is null before it.
        return adConfig.bidType;
    }

    @Override
    public AdConfig getAdConfig() {
        return adConfig;
    }

    @Override
    public void setCallback(AdCallback listener) {
        this.listener.setListener(listener);
    }
}
