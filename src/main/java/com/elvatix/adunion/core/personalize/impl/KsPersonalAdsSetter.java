/*
 * Applies the personalized-ads choice to an ad SDK by setting its personal and programmatic
 * recommendation switches to the same value.
 */
package com.elvatix.adunion.core.personalize.impl;

import lib.common.kit.util.Log2;
import lib.common.kit.util.SdkClassChecker;

import com.kwad.sdk.api.KsAdSDK;
import com.elvatix.adunion.core.personalize.api.PersonalAdsSetter;

/**
 * Description: 快手个性化设置
 */
public class KsPersonalAdsSetter implements PersonalAdsSetter {
    @Override
    public void setPersonalAdsAllowed(boolean allowed) {

        // When the SDK class is missing, this logs and returns, leaving both switches untouched.
        if (SdkClassChecker.isClassMissing("com.kwad.sdk.api.KsAdSDK")) {
            Log2.log(String.format("can not find the class: %s", "com.kwad.sdk.api.KsAdSDK"));
            return;
        }

        KsAdSDK.setPersonalRecommend(allowed);
        KsAdSDK.setProgrammaticRecommend(allowed);
    }
}
