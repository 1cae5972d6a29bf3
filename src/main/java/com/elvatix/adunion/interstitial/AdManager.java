package com.elvatix.adunion.interstitial;

import android.app.Activity;

import com.elvatix.adunion.base.BaseManager;
import com.elvatix.adunion.data.SdkContext;
import com.elvatix.adunion.h.config.AdUnionFacade;
import com.elvatix.adunion.data.model.AdPositionMeta;
import com.elvatix.adunion.listener.AdLoadListener;

import sdk.common.base.util.EnvUtils;
import sdk.common.base.util.LogUtils;
import sdk.common.base.util.UiHandler;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class AdManager extends BaseManager {

  private static final String TAG = "";

  // ad handlers keyed by position id
  private Map<String, InterstitialAdHandler> adUnits = new ConcurrentHashMap<String, InterstitialAdHandler>();
  // listeners keyed by position id
  private WeakHashMap<String, AdLoadListener> listeners = new WeakHashMap<String, AdLoadListener>();

  private static class InstanceHolder {

    private static final AdManager INSTANCE = new AdManager();
  }

  public static AdManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public void load(final Activity activity, final String positionId, final AdLoadListener listener) {
    listeners.put(positionId, listener);
    String errorMsg = null;
    if (SdkContext.getContext() == null) {
      errorMsg = "Mob4399 SDK need initialization first";
    } else if (EnvUtils.isConfigEnvironment(SdkContext.getContext())) {
      errorMsg = "当前处于配置环境，无法播放广告";
    } else {
      AdPositionMeta config = AdUnionFacade.findPositionMeta("", positionId);
      LogUtils.debug(TAG,
          "positionId = " + positionId + ", adPositionMeta = " + config);
      if (config != null) {
        InterstitialAdHandler adUnit = adUnits.get(positionId);
        if (adUnit == null) {
          adUnit = new InterstitialAdHandler(config);
          adUnits.put(positionId, adUnit);
        }
        adUnit.loadAd(activity, listeners.get(positionId));
        return;
      }
      errorMsg = "Can not load ad,please check the posId is correct";
    }
    postError(listener, errorMsg);
  }

  public void show(String posId) {
    InterstitialAdHandler adUnit = adUnits.get(posId);
    if (adUnit != null) {
      adUnit.showAd();
    } else {
      AdLoadListener listener = listeners.get(posId);
      if (listener != null) {
        listener.onError("AD not ready now!");
      }
    }
  }

  private static void postError(final AdLoadListener listener, final String msg) {
    UiHandler.getInstance().post(new Runnable() {
      @Override
      public void run() {
        listener.onError(msg);
      }
    });
  }

}
