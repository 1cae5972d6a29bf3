/*
 * Maps a platform code to one of four adapter class names and asks the reflective base class for
 * an instance keyed by the config's cache key. Any exception is logged and turns into a null
 * return, so callers must check for null.
 */
package com.elvatix.adunion.rewardvideo;

import lib.common.kit.util.Log2;

import com.elvatix.adunion.base.ReflectiveFactory;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.h.platform.AdPlatform;

import java.util.HashMap;
import java.util.Map;

/**
 * 激励视频 广告工厂类。可根据广告配置创建不同的激励视频实现类。
 */
public class RewardVideoAdFactory extends ReflectiveFactory<RewardVideoAdLoader> {

    private static final String TAG = "b";
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static Map<String, String> adapterClassNames;

    static {
        // key 为广告平台编号
        adapterClassNames = new HashMap<>();
        adapterClassNames.put(AdPlatform.GDT, QqRewardVideoAdapter.class.getName());
        adapterClassNames.put(AdPlatform.TOUTIAO, TouTiaoRewardVideoAdapter.class.getName());
        adapterClassNames.put(AdPlatform.KUAISHOU, KsRewardVideoAdapter.class.getName());
        adapterClassNames.put(AdPlatform.BAIDU, BaiduRewardVideoAdapter.class.getName());
    }

    private RewardVideoAdFactory() {
    }


    /**
     * Holder idiom: the instance is created lazily on the first getInstance call, during class
     * initialization.
     */
    private static class SingletonHolder {
        public static final RewardVideoAdFactory INSTANCE = new RewardVideoAdFactory();
    }

    public static RewardVideoAdFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public RewardVideoAdLoader createAdapter(AdConfig adConfig) {
        RewardVideoAdLoader rewardVideoAd = null;
        try {
            // A platformCode with no entry yields a null class name, which is passed on to
            // getOrCreate as is.
            String adapterClassName = adapterClassNames.get(adConfig.platformCode);
            rewardVideoAd = getOrCreate(adConfig.getCacheKey(), adapterClassName, RewardVideoAdLoader.class);

            Log2.debug(TAG, "reward video ad instantiate success");
        } catch (Exception e) {
            Log2.error(TAG, "reward video ad instantiate failed," + e.getMessage());
        }

        return rewardVideoAd;
    }
}
