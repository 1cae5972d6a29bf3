/*
 * Makes sure each ad channel's SDK is started before ads load, and shares one start attempt among
 * callers. load answers at once when the channel is recorded as started. Otherwise it parks the
 * callback under its config, gets the channel's initializer from InitializerFactory and starts it.
 * The initializer's outcome updates loadState and answers every parked callback for that channel
 * through notifyPending. All state is static, so it is shared across the process.
 */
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
        // A null callback skips this shortcut and runs initialization again, even for a channel
        // that has already started.
        if (state != null && state > 0 && callback != null) {
            callback.onLoaded();
            return;
        }
        // The callback is parked before init runs because an initializer can report synchronously,
        // as GdtInitializer does on a missing class, and notifyPending must already find it then.
        if (callback != null) {
            pending.put(adPosition, callback);
        }
        PlatformData platformData = AdUnionFacade.getPlatformData(adPosition.channelId);
        SdkInitializer initializer = InitializerFactory.getInstance().create(platformData);
        if (initializer != null) {
            // The callback is set on every load, since the factory may return a cached initializer
            // that earlier calls also used.
            initializer.setCallback(new AdCallback() {
                @Override
                public void onLoaded() {
                    loadState.put(adPosition.channelId, 1);
                    notifyPending(adPosition.channelId, true);
                }

                @Override
                public void onFailed() {
                    Integer state = loadState.get(adPosition.channelId);
                    // A failure reported after a success is ignored, so it neither fails waiting
                    // callers nor resets the state to 0.
                    if (state != null && state > 0) {
                        return;
                    } else {
                        loadState.put(adPosition.channelId, 0);
                        notifyPending(adPosition.channelId, false);
                    }
                }
            });
            initializer.init(AdSdkConfig.getContext(), platformData);
        } else {
            // With no initializer (no platform data, no class for the channel, or a construction
            // error), the waiting callbacks for the channel fail at once.
            notifyPending(adPosition.channelId, false);
        }
    }

    // answers and removes the callbacks waiting for this channel's SDK alone
    private static void notifyPending(String channelId, boolean loaded) {
        // Keys are AdConfig objects compared by equals, so a second load with an equal config
        // replaces the first parked callback. Removing entries while iterating is allowed on a
        // ConcurrentHashMap's key set.
        for (AdConfig key : pending.keySet()) {
            if (!key.channelId.equals(channelId)) {
                continue;
            }
            System.out.println(key + ":" + pending.get(key));
            AdCallback waiting = pending.remove(key);
            if (waiting != null && loaded) {
                waiting.onLoaded();
            } else if (waiting != null) {
                waiting.onFailed();
            }
        }
    }
}
