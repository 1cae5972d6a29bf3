/*
 * Public entry point: loadConfig records the app id and starts the environment request, which
 * ConfigLoader chains into the ad configuration request; the two getters read AdDataCache and
 * return null when nothing was parsed or stored.
 */
package com.elvatix.adunion.h.config;

import com.elvatix.adunion.config.AdSdkConfig;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.model.PlatformData;
import com.elvatix.adunion.listener.InitCallback;

public class AdUnionFacade{

    /**
     * 设置appId并拉取环境配置与广告配置
     */
    public static void loadConfig(String appId, InitCallback initCallback){
        // Set first because the stat reports read the app id back from AdSdkConfig.
        AdSdkConfig.setAppId(appId);
        ConfigLoader.loadEnvConfig(appId, initCallback);
    }

    /**
     * 获取广告单元配置
     */
    public static AdPositionMeta getAdPosition(String adControllerName, String adUnitId){
        return AdDataCache.getAdPosition(adControllerName, adUnitId);
    }

    /**
     * 获取SDK的配置
     */
    public static PlatformData getPlatformData(String channel){
        return AdDataCache.getPlatform(channel);
    }
}
