/*
 * Contract for a banner ad: it loads for an activity from an AdConfig, reports through an
 * AdListener and exposes the rendered view.
 */
package com.elvatix.adunion.banner;

import android.app.Activity;
import android.view.View;

import com.elvatix.adunion.base.AdLoadController;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.listener.AdListener;

public interface BannerAd extends AdLoadController {

  View getView();

  void setAdListener(AdListener callback);

  void load(Activity activity, AdConfig config, AdListener callback);
}
