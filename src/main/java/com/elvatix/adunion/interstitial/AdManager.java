/*
 * Keeps one interstitial handler per position id and routes load and show calls to it. load stores
 * the listener, then checks the SDK context, the environment and the position config in that
 * order; it creates or reuses the handler and starts its load. Any failed check is reported to
 * onFailed through MainThread.post. show depends on an earlier successful load for the same id.
 * One shared instance comes from getInstance.
 */
package com.elvatix.adunion.interstitial;

import android.app.Activity;

import com.elvatix.adunion.base.BaseManager;
import com.elvatix.adunion.config.AdSdkConfig;
import com.elvatix.adunion.h.config.AdUnionFacade;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.InterstitialAdListener;

import lib.common.kit.util.EnvironmentChecker;
import lib.common.kit.util.Log2;
import lib.common.kit.util.MainThread;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class AdManager extends BaseManager {

  private static final String TAG = "";

  // ad handlers keyed by position id
  private Map<String, InterstitialAdHandler> adUnits = new ConcurrentHashMap<String, InterstitialAdHandler>();
  // listeners keyed by position id
  private WeakHashMap<String, InterstitialAdListener> listeners = new WeakHashMap<String, InterstitialAdListener>();

  /**
   * The holder class is initialized only on the first getInstance call, so the singleton is
   * created lazily and once, under the JVM's class-initialization guarantee.
   */
  private static class InstanceHolder {

    private static final AdManager INSTANCE = new AdManager();
  }

  public static AdManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public void load(final Activity activity, final String positionId, final InterstitialAdListener listener) {
    // The listener is stored before validation, so a later show on this id can still report
    // failure even when this load failed.
    listeners.put(positionId, listener);
    String errorMsg = null;
    if (AdSdkConfig.getContext() == null) {
      errorMsg = "Mob4399 SDK need initialization first";
    } else if (EnvironmentChecker.isConfigEnvironment(AdSdkConfig.getContext())) {
      errorMsg = "当前处于配置环境，无法播放广告";
    } else {
      AdPositionMeta config = AdUnionFacade.getAdPosition("", positionId);
      Log2.debug(TAG,
          "positionId = " + positionId + ", adPositionMeta = " + config);
      if (config != null) {
        // Handlers are cached per id, so repeated loads reuse one handler built with the config
        // found on the first successful lookup; only the listener passed in changes.
        InterstitialAdHandler adUnit = adUnits.get(positionId);
        if (adUnit == null) {
          adUnit = new InterstitialAdHandler(config);
          adUnits.put(positionId, adUnit);
        }
        adUnit.loadAd(activity, listeners.get(positionId));
        return;
      }
      // Reached only when the position lookup returned null.
      errorMsg = "Can not load ad,please check the posId is correct";
    }
    postError(listener, errorMsg);
  }

  public void show(String posId) {
    InterstitialAdHandler adUnit = adUnits.get(posId);
    if (adUnit != null) {
      adUnit.showAd();
    } else {
      // This failure is delivered synchronously on the caller's thread, unlike load's errors,
      // which are posted through postError.
      InterstitialAdListener listener = listeners.get(posId);
      if (listener != null) {
        listener.onFailed("AD not ready now!");
      }
    }
  }

  private static void postError(final InterstitialAdListener listener, final String msg) {
    MainThread.post(new Runnable() {
      @Override
      public void run() {
        listener.onFailed(msg);
      }
    });
  }

}
