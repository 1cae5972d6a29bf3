/*
 * Contract for a controller that takes a callback, loads a rewarded video ad for a platform id
 * using its config, and shows it in an Activity.
 */
package com.elvatix.adunion.rewardvideo;

import android.app.Activity;

import com.elvatix.adunion.base.AdLoadController;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.listener.AdCallback;

/**
 * Description: 激励视频controller
 */
public interface RewardVideoAdLoader extends AdLoadController {

    //设置激励视频Callback
    void setCallback(AdCallback adCallback);

    //加载激励视频
    void loadAd(Activity activity, AdConfig adPlatformMeta, int adsPlatformId, AdCallback callback);

    void showAd(Activity context, AdConfig adPlatformMeta);
}
