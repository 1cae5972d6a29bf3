/*
 * Maps a channel id to its SdkInitializer class, builds that class through a private no-argument
 * reflection call, and caches the result by class name. create returns null for null platform
 * data, and also logs and returns null when the channel has no class or construction fails. The
 * cache is a WeakHashMap, but its keys are the same String objects that classNames holds strongly,
 * so cached initializers stay for the life of the process.
 */
package com.elvatix.adunion.init;

import lib.common.kit.util.Log2;

import com.elvatix.adunion.core.model.PlatformData;
import com.elvatix.adunion.h.platform.AdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class InitializerFactory {

    private static Map<String, SdkInitializer> cache;
    private static Map<String, String> classNames = new HashMap<>();

    static {
        // Four channels are registered; create returns null for any other channel id.
        classNames.put(AdPlatform.GDT, GdtInitializer.class.getName());
        classNames.put(AdPlatform.TOUTIAO, TouTiaoInitializer.class.getName());
        classNames.put(AdPlatform.KUAISHOU, KsInitializer.class.getName());
        classNames.put(AdPlatform.BAIDU, BaiduInitializer.class.getName());
        cache = new WeakHashMap<>();
    }

    private InitializerFactory() {

    }

    private SdkInitializer getOrCreate(String className) throws Exception {
        SdkInitializer initializer;
        if (cache.get(className) == null) {
            initializer = instantiate(className, SdkInitializer.class);
            cache.put(className, initializer);
        } else {
            initializer = cache.get(className);
        }

        return initializer;
    }

    private static class InstanceHolder {
        public static final InitializerFactory INSTANCE = new InitializerFactory();
    }

    public static InitializerFactory getInstance() {
        return InitializerFactory.InstanceHolder.INSTANCE;
    }

    public SdkInitializer create(PlatformData platformData) {
        SdkInitializer sdk = null;
        if (platformData == null) {
            return null;
        }
        try {
            // An unknown channel gives a null name, which Class.forName rejects with an exception
            // that is caught below.
            String clzName = classNames.get(platformData.channelId);
            sdk = getOrCreate(clzName);
            Log2.info("InitializeFactory", "InitializeSDK instantiate success" + " channelClassName = " + clzName);
        } catch (Exception e) {
            Log2.error("InitializeFactory", "InitializeSDK instantiate failed," + e.getMessage());
        }
        return sdk;
    }

    /**
     * Same reflective construction as ReflectiveFactory.instantiate; setAccessible allows private
     * constructors.
     */
    protected SdkInitializer instantiate(String clz, Class<SdkInitializer> baseType) throws Exception {
        Class<? extends SdkInitializer> claz = Class.forName(clz).asSubclass(baseType);
        Constructor<? extends SdkInitializer> ctor = claz.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }
}
