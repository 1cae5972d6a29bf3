package com.elvatix.adunion.interstitial;

import android.app.Activity;

import com.elvatix.adunion.base.AdLoadController;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.listener.AdListener2;

public interface AdUnit extends AdLoadController {

    void bindListener(AdListener2 listener);

    void load(Activity activity, AdConfig config, AdListener2 listener);

    void show();
}
