package com.elvatix.adunion.listener;

import java.util.List;

/** The ad units one loader has finished with. */
public interface AdsLoadedCallback<T> {
    void onAdsLoaded(List<T> ads);
}
