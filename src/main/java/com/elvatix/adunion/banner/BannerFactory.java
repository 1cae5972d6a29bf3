/*
 * Maps an ad channel id to a banner implementation class and hands out banner objects through the
 * inherited reflective cache, keyed by the ad position's cache key. Callers share one factory from
 * getInstance and call create. Any lookup or construction failure is logged and returned as null,
 * so callers must check the result.
 */
package com.elvatix.adunion.banner;

import lib.common.kit.util.Log2;

import com.elvatix.adunion.base.ReflectiveFactory;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.h.platform.AdPlatform;

import java.util.HashMap;
import java.util.Map;

public class BannerFactory extends ReflectiveFactory<BannerAd> {

    /**
     * Only the GDT and TOUTIAO channels have entries. Any other channel id yields a null class
     * name, which makes getOrCreate throw inside create, so create returns null.
     */
    private static Map<String, String> classNames = new HashMap<>();

    static {
        classNames.put(AdPlatform.GDT, GdtBannerAd.class.getName());
        classNames.put(AdPlatform.TOUTIAO, TTBannerAd.class.getName());
    }

    private BannerFactory() {
    }

    private static class InstanceHolder {
        public static final BannerFactory INSTANCE = new BannerFactory();
    }

    public static BannerFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A position whose cache key still maps to a reachable banner gets that same object back, so
     * repeated loads for one position share an instance.
     */
    public BannerAd create(AdConfig adPosition) {
        BannerAd ad = null;
        try {
            String clzName = classNames.get(adPosition.channelId);
            ad = getOrCreate(adPosition.getCacheKey(), clzName, BannerAd.class);
            Log2.info("BannerFactory", "banner instantiate success");
        } catch (Exception e) {
            Log2.error("BannerFactory", "banner instantiate failed," + e.getMessage());
        }
        return ad;
    }

}
