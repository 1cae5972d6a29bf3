/*
 * Passes the personalized-ads choice to an ad SDK, and only logs when that SDK's settings class is
 * absent.
 */
package com.elvatix.adunion.core.personalize.impl;

import lib.common.kit.util.Log2;
import lib.common.kit.util.SdkClassChecker;

import com.baidu.mobads.sdk.api.MobadsPermissionSettings;
import com.elvatix.adunion.core.personalize.api.PersonalAdsSetter;

/**
 * Description: 百度个性化设置
 */
public class BaiduPersonalAdsSetter implements PersonalAdsSetter {

    @Override
    public void setPersonalAdsAllowed(boolean allowed) {

        // This check runs first, so the SDK class is never touched when it is missing from the
        // build.
        if (SdkClassChecker.isClassMissing("com.baidu.mobads.sdk.api.MobadsPermissionSettings")) {
            Log2.log(String.format("can not find the class: %s", "com.baidu.mobads.sdk.api.MobadsPermissionSettings"));
            return;
        }

        //获取是否获取用户数据的锁
        boolean limitState = !allowed;

        // The SDK expects a limit flag, which is the inverse of allowed.
        MobadsPermissionSettings.setLimitPersonalAds(limitState);
    }
}
