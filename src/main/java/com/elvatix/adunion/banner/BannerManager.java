/*
 * Keeps one BannerLoader per position id, together with the caller's listener for that id. load
 * must run before show. load records the listener, checks that the SDK context exists, that this
 * is not a configuration environment and that the position id is known, then creates a loader if
 * none is cached. show later looks up that loader and starts it with the activity. Validation
 * failures in load reach the listener through postError, while show reports its own failures
 * directly on the calling thread.
 */
package com.elvatix.adunion.banner;

import android.app.Activity;

import lib.common.kit.util.EnvironmentChecker;
import lib.common.kit.util.Log2;
import lib.common.kit.util.MainThread;

import com.elvatix.adunion.base.BaseManager;
import com.elvatix.adunion.config.AdSdkConfig;
import com.elvatix.adunion.h.config.AdUnionFacade;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.AdListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BannerManager extends BaseManager {

    public static final String TAG = "";
    /**
     * A concurrent map, so loaders can be looked up from other threads; the listener map beside it
     * is a plain HashMap.
     */
    private Map<String, BannerLoader> adCache = new ConcurrentHashMap<>();
    private Map<String, AdListener> listenerMap = new HashMap<>();

    private BannerManager() {
    }

    private static class InstanceHolder {
        private static final BannerManager INSTANCE = new BannerManager();
    }

    public static BannerManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * With a null listener the error is dropped silently.
     */
    private static void postError(final AdListener listener, final String error) {
        if (listener != null) {
            ((MainThread)null).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }

    /**
     * If load was never called for posId, no loader exists and show does nothing. A null listener
     * also means errors go unreported.
     */
    public void show(Activity act, String posId) {
        AdListener listener = listenerMap.get(posId);
        if (AdSdkConfig.getContext() == null) {
            if (listener != null) {
                listener.onError("Mob4399 SDK need initialization first");
            }
            return;
        } else if (AdUnionFacade.getAdPosition("", posId) == null) {
            if (listener != null) {
                listener.onError("Can not load ad,please check the posId is correct");
            }
            return;
        } else {
            final BannerLoader loader = adCache.get(posId);
            if (loader != null) {
                loader.load(act, listener);
            }
        }
    }

    public void load(String posId, AdListener listener) {
        // The listener is stored before validation, so a later show can still reach it even when
        // this load failed.
        listenerMap.put(posId, listener);
        String error = null;
        if (AdSdkConfig.getContext() == null) {
            error = "Mob4399 SDK need initialization first";
        } else if (EnvironmentChecker.isConfigEnvironment(AdSdkConfig.getContext())) {
            error = "当前处于配置环境，无法播放广告";
        } else {
            AdPositionMeta adPositionMeta = AdUnionFacade.getAdPosition("", posId);
            Log2.debug(TAG, "4399 - positionId = " + posId + ", adPositionMeta = " + adPositionMeta);
            if (adPositionMeta != null) {
                final BannerLoader loader = adCache.get(posId);
                // An existing loader is kept as is, so repeated load calls for the same id do not
                // rebuild it; only the stored listener changes.
                if (loader == null) {
                    BannerLoader bannerLoader = new BannerLoader(adPositionMeta);
                    adCache.put(posId, bannerLoader);
                }
                // Success returns without any callback; the listener hears nothing until show
                // starts the loader.
                return;
            }
            error = "Can not load ad,please check the posId is correct";
        }
        postError(listener, error);
    }
}
