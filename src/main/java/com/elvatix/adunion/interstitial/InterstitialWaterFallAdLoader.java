/*
 * Tries the waterfall configs in order, one at a time, and stops at the first ad that loads,
 * reporting a list holding that ad to the callback given to startLoading. Failed ads are not kept
 * and the next config is tried; when the last one fails, an ad can't be created, or the Activity
 * is gone, the list collected so far is reported.
 */
package com.elvatix.adunion.interstitial;

import android.app.Activity;

import com.elvatix.adunion.base.WaterfallLoader;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.listener.InterstitialAdListener;
import com.elvatix.adunion.listener.AdsLoadedCallback;

import lib.common.kit.util.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InterstitialWaterFallAdLoader extends WaterfallLoader {
    /**
     * Weak, so a pending load chain does not keep the Activity alive.
     */
    private WeakReference<Activity> activityRef;

    private AdsLoadedCallback listener;
    private List<AdUnit> loadedAds;

    public InterstitialWaterFallAdLoader(List<AdConfig> adConfigs) {
        super(adConfigs);
        loadedAds = new ArrayList<>();
    }

    @Override
    protected void loadAd(AdConfig config) {
        this.currentAd = config;

        final AdUnit ad = InterstitialAdFactory.getInstance().createAd(config);

        if (ad == null) {
            if (isLast()) {
                if (listener != null) {
                    listener.onAdsLoaded(loadedAds);
                }
            } else {
                next();
            }
            return;
        }
        // Without a live Activity no load starts, and the collected list is reported.
        if (activityRef == null || activityRef.get() == null) {
            if (listener != null) {
                listener.onAdsLoaded(loadedAds);
            }
            return;
        }
        Activity activity = activityRef.get();

        Log2.debug("InterstitialWaterFallAdLoader", "load ad =" + config + ", index =" + index);

        ad.load(activity, config, new InterstitialAdListener() {
            @Override
            public void onLoaded() {
                Log2.debug("InterstitialWaterFallAdLoader", currentAd.toString(), "加载成功");
                // No next() here: a success ends the round, so later configs are not loaded once
                // one fills.
                loadedAds.add(ad);
                if (listener != null) {
                    listener.onAdsLoaded(loadedAds);
                }
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onFailed(String message) {
                Log2.debug("InterstitialWaterFallAdLoader", currentAd.toString(), "加载失败");
                // The failed ad is dropped, unlike in the bidding loader, which keeps it.
                if (isLast()) {
                    if (listener != null) {
                        listener.onAdsLoaded(loadedAds);
                    }
                } else {
                    next();
                }
            }

            @Override
            public void onClick() {

            }

            @Override
            public void onClose() {

            }
        });

    }

    /**
     * Resets the list and index before loading; with no configs the callback gets a new empty list
     * at once.
     */
    public void startLoading(Activity activity, AdsLoadedCallback listener) {
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        loadedAds.clear();
        index = 0;
        if (hasAds()) {
            loadAt(index);
        } else {
            if (listener != null) {
                listener.onAdsLoaded(new ArrayList<AdUnit>());
            }
        }
    }

}
