package com.elvatix.adunion.base;

import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.status.AdStatus;

public interface AdLoadController {

    int getCount();

    int getIndex();

    AdConfig getCurrentAd();

    boolean hasNext();

    void onResult(AdStatus status);

    void onError2(int statusCode, int status, String message);
}
