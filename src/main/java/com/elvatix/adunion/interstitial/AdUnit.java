/*
 * Contract for one interstitial unit: attach a listener, load with an activity and ad config, then
 * show, on top of AdLoadController.
 */
package com.elvatix.adunion.interstitial;

import android.app.Activity;

import com.elvatix.adunion.base.AdLoadController;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.listener.InterstitialAdListener;

public interface AdUnit extends AdLoadController {

    void bindListener(InterstitialAdListener listener);

    void load(Activity activity, AdConfig config, InterstitialAdListener listener);

    void show();
}
