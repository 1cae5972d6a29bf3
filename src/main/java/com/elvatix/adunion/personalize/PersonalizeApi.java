/*
 * Applies one personalized-ads setting to four platform setters. setPersonalized creates each
 * setter on first use by reflection, keeps it in instances keyed by platform, and passes the flag
 * to it.
 */
package com.elvatix.adunion.personalize;

import lib.common.kit.util.Log2;

import com.elvatix.adunion.core.personalize.api.PersonalAdsSetter;
import com.elvatix.adunion.core.personalize.impl.BaiduPersonalAdsSetter;
import com.elvatix.adunion.core.personalize.impl.KsPersonalAdsSetter;
import com.elvatix.adunion.core.personalize.impl.QqPersonalAdsSetter;
import com.elvatix.adunion.core.personalize.impl.TouTiaoPersonalAdsSetter;
import com.elvatix.adunion.h.platform.AdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class PersonalizeApi {

    private static final Map<String, PersonalAdsSetter> instances = new HashMap<>();
    private static final Map<String, Class<? extends PersonalAdsSetter>> instanceClasses = new HashMap<>();

    static {
        instanceClasses.put(AdPlatform.GDT, QqPersonalAdsSetter.class);
        instanceClasses.put(AdPlatform.TOUTIAO, TouTiaoPersonalAdsSetter.class);
        instanceClasses.put(AdPlatform.KUAISHOU, KsPersonalAdsSetter.class);
        instanceClasses.put(AdPlatform.BAIDU, BaiduPersonalAdsSetter.class);
    }

    /**
     * Uses the declared no-argument constructor, made accessible so a private one also works; a
     * class without one throws NoSuchMethodException.
     */
    protected static PersonalAdsSetter newInstance(Class<? extends PersonalAdsSetter> aClass) throws Exception {

        Constructor<? extends PersonalAdsSetter> constructor = aClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    public static void setPersonalized(boolean allowed) {
        // One try covers the whole loop, so the first failure stops the remaining platforms, and
        // HashMap order decides which were already set; a setter that failed to build is not
        // cached and is retried on the next call.
        try {
            for (String key : instanceClasses.keySet()) {
                PersonalAdsSetter ins = instances.get(key);
                if (ins == null) {
                    ins = newInstance(instanceClasses.get(key));
                    instances.put(key, ins);
                }
                ins.setPersonalAdsAllowed(allowed);
            }
        } catch (Exception e) {
            Log2.debug("IPersonalizeApi instantiate failed," + e.getMessage());
        }
    }

}
