package com.elvatix.adunion.interstitial;

import android.app.Activity;

import com.elvatix.adunion.base.AdLoadController;
import com.elvatix.adunion.data.model.AdConfig;
import com.elvatix.adunion.listener.AdLoadListener;

public interface AdUnit extends AdLoadController {

    void bindListener(AdLoadListener listener);

    void load(Activity activity, AdConfig config, AdLoadListener listener);

    void show();
}
