/*
 * Maps the personalized-ads choice onto an ad SDK's integer personalized state, and skips with a
 * log when the SDK is absent.
 */
package com.elvatix.adunion.core.personalize.impl;

import lib.common.kit.util.Log2;
import lib.common.kit.util.SdkClassChecker;

import com.elvatix.adunion.core.personalize.api.PersonalAdsSetter;
import com.qq.e.comm.managers.setting.GlobalSetting;

/**
 * Description: 广点通个性化设置
 */
public class QqPersonalAdsSetter implements PersonalAdsSetter {

    @Override
    public void setPersonalAdsAllowed(boolean allowed) {

        if (SdkClassChecker.isClassMissing("com.qq.e.comm.managers.setting.GlobalSetting")) {
            Log2.log(String.format("can not find the class: %s", "com.qq.e.comm.managers.setting.GlobalSetting"));
            return;
        }

        //值为0时，开启个性化推荐。值为1时，关闭个性化推荐
        int limitState = !allowed ? 1 : 0;
        //判断是否获取用户数据。
        GlobalSetting.setPersonalizedState(limitState);
    }
}
