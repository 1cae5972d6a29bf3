/*
 * Base for banner ads that run the shared load sequence before a subclass fetches its ad. load
 * stores the activity and config, wraps the caller's listener in a BannerListener, rejects
 * throttled requests, checks that the SDK class named by getTag is present, and waits for
 * InitializeManager before calling doLoad. The getters for load state, bid type and config read
 * the fields that load sets, so load must run first.
 */
package com.elvatix.adunion.banner;

import android.app.Activity;

import lib.common.kit.util.SdkClassChecker;

import com.elvatix.adunion.init.InitializeManager;
import com.elvatix.adunion.callback.AdCallback;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.h.platform.AdPlatform;
import com.elvatix.adunion.h.throttle.ThrottledTask;
import com.elvatix.adunion.listener.AdListener;
import com.elvatix.adunion.message.AdMessages;

public abstract class AbstractBannerAd extends ThrottledTask implements BannerAd {

  protected AdConfig adInfo;
  protected Activity activity;
  protected BannerListener handler;

  @Override
  public boolean isLoaded() {
    return handler.isLoaded();
  }

  @Override
  public int getBidType() {
    return adInfo.type;
  }

  @Override
  public void setAdListener(AdListener callback) {
    this.handler.setDelegate(callback);
  }

  @Override
  public AdConfig getAdConfig() {
    return adInfo;
  }

  @Override
  public void load(Activity activity, AdConfig config, AdListener callback) {
    this.activity = activity;
    this.adInfo = config;
    this.handler = new BannerListener(callback);
    // A throttled request goes straight to the caller's listener, not through handler, and nothing
    // further runs.
    if (isThrottled(config.frequencyLimit)) {
      callback.onError(AdMessages.frequencyLimitMessage(config.frequencyLimit));
      return;
    }

    if (SdkClassChecker.isClassMissing(getTag())) {
      handler.onError(AdMessages.loadFailedWithoutCode("Banner",
          AdMessages.sdkNotFoundMessage(getTag())));
      return;
    }

    InitializeManager.load(config, new AdCallback() {
      @Override
      public void onLoaded() {
        // Subclasses measure request duration from this timestamp when they report stats.
        intervalMillis = System.currentTimeMillis();
        doLoad();
      }

      @Override
      public void onFailed() {
        handler.onError(
            AdPlatform.getPlatformName(config.platformCode) + " Channel SDK Init failed");
      }
    });
  }

  protected abstract void doLoad();


}
