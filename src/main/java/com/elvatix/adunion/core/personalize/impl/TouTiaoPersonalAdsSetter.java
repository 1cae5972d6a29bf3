/*
 * Turns the personalized-ads choice into a one-entry JSON config and pushes it to an ad SDK.
 * setPersonalAdsAllowed maps the flag to 1 or 0. applyPersonalAdsConfig wraps the JSON from
 * buildConfigJson in a built config object, and the SDK applies it through updateAdConfig. Nothing
 * is sent if the SDK class is missing.
 */
package com.elvatix.adunion.core.personalize.impl;

import lib.common.kit.util.Log2;
import lib.common.kit.util.SdkClassChecker;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.elvatix.adunion.core.personalize.api.PersonalAdsSetter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: 头条个性化设置
 */
public class TouTiaoPersonalAdsSetter implements PersonalAdsSetter {


    /**
     * Produces a one-element array such as [{"name":"personal_ads_type","value":"1"}]. If building
     * fails, it prints the stack trace and returns the initial string unchanged.
     */
    private String buildConfigJson(String setting) {
        String configJson = "";
        try {
            JSONObject config = new JSONObject();
            config.put("name", "personal_ads_type");
            config.put("value", setting);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(config);
            configJson = jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configJson;
    }

    /**
     * 更新广告头条设置
     *
     * @param setting personal_ads_type 的值
     */
    private void applyPersonalAdsConfig(int setting) {
        TTAdConfig adConfig = new TTAdConfig.Builder()
                .data(buildConfigJson(String.valueOf(setting)))
                .build();

        TTAdSdk.updateAdConfig(adConfig);
    }

    @Override
    public void setPersonalAdsAllowed(boolean allowed) {
        if (SdkClassChecker.isClassMissing("com.bytedance.sdk.openadsdk.TTAdSdk")) {
            Log2.log(String.format("can not find the class: %s", "com.bytedance.sdk.openadsdk.TTAdSdk"));
            return;
        }
        // allowed=true sends the value "1", and false sends "0".
        int value = allowed ? 1 : 0;
        applyPersonalAdsConfig(value);
    }
}
