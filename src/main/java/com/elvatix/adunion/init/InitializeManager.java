package com.elvatix.adunion.init;

import lib.common.kit.util.Log2;

import com.elvatix.adunion.callback.AdCallback;
import com.elvatix.adunion.config.AdSdkConfig;
import com.elvatix.adunion.h.config.AdUnionFacade;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.core.model.PlatformData;
import com.elvatix.adunion.h.platform.AdPlatform;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InitializeManager {

    // channel id -> 1 once that channel's SDK has started, 0 after a failure
    private static final Map<String, Integer> loadState = new ConcurrentHashMap<>();
    // callbacks waiting for an SDK to finish starting
    private static final Map<AdConfig, AdCallback> pending = new ConcurrentHashMap<>();

    private static List<String> channelIds = Arrays.asList(AdPlatform.GDT, AdPlatform.TOUTIAO, AdPlatform.KUAISHOU, AdPlatform.BAIDU);

    public static void load(final AdConfig adPosition, final AdCallback callback) {
        Log2.debugMessage("adPosition = " + adPosition);
        Integer state = loadState.get(adPosition.channelId);
        if (state != null && state > 0 && callback != null) {
            callback.onLoaded();
            return;
        }
        if (callback != null) {
            pending.put(adPosition, callback);
        }
        PlatformData platformData = AdUnionFacade.getPlatformData(adPosition.channelId);
        SdkInitializer initializer = InitializerFactory.getInstance().create(platformData);
        if (initializer != null) {
            initializer.setCallback(new AdCallback() {
                @Override
                public void onLoaded() {
                    loadState.put(adPosition.channelId, 1);
                    notifyPending();
                }

                @Override
                public void onFailed() {
                    Integer state = loadState.get(adPosition.channelId);
                    if (state != null && state > 0) {
                        return;
                    } else {
                        loadState.put(adPosition.channelId, 0);
                        pending.remove(adPosition);
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                }
            });
            initializer.init(AdSdkConfig.getContext(), platformData);
        }
    }

    private static void notifyPending() {
        for (AdConfig key : pending.keySet()) {
            System.out.println(key + ":" + pending.get(key));
            if (pending.get(key) != null) {
                pending.get(key).onLoaded();
            }
        }
        pending.clear();
    }
}
