/*
 * Maps four ad platform constants to interstitial class names and passes the matching name to the
 * inherited getOrCreate to obtain an AdUnit for a given config. One factory instance exists,
 * created by the Holder class the first time getInstance runs.
 */
package com.elvatix.adunion.interstitial;

import com.elvatix.adunion.base.ReflectiveFactory;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.h.platform.AdPlatform;

import lib.common.kit.util.Log2;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdFactory extends ReflectiveFactory<AdUnit> {

    /**
     * Filled once by the static block; a platform missing from it gives a null class name to
     * getOrCreate.
     */
    private static Map<String, String> adClassNames = new HashMap<>();

    static {
        adClassNames.put(AdPlatform.GDT, GdtInterstitial.class.getName());
        adClassNames.put(AdPlatform.TOUTIAO, TtInterstitial.class.getName());
        adClassNames.put(AdPlatform.KUAISHOU, KsInterstitial.class.getName());
        adClassNames.put(AdPlatform.BAIDU, BaiduInterstitial.class.getName());
    }

    private static final String TAG = "b";


    private static class Holder {
        public static final InterstitialAdFactory INSTANCE = new InterstitialAdFactory();
    }

    private InterstitialAdFactory() {
    }

    public static InterstitialAdFactory getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Any exception, including one from a null config, is logged and turned into a null return,
     * which both loaders treat as a config to skip.
     */
    public AdUnit createAd(AdConfig config) {
        AdUnit result = null;
        AdUnit ad;
        try {
            String className = adClassNames.get(config.platform);
            ad = getOrCreate(config.getKey(), className, AdUnit.class);
            result = ad;
            Log2.info(TAG, "interstitial ad instantiate success");
        } catch (Exception e) {
            Log2.error(TAG, "interstitial ad instantiate failed," + e.getMessage());
        }
        return result;
    }

}
