/*
 * Loads the bidding configs one after another using the inherited WaterfallLoader state (index,
 * currentAd, isLast, next, loadAt) and keeps every ad the factory produced, whether its load
 * succeeded or failed. When the last config finishes, or the Activity is gone, the collected list
 * is handed to the callback given to startLoading.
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

public class InterstitialBiddingAdLoader extends WaterfallLoader {

    /**
     * Weak, so the loader does not keep the Activity from being garbage collected while loads run.
     */
    private WeakReference<Activity> activityRef;

    private AdsLoadedCallback listener;
    /**
     * The object reported to the callback is this list itself, cleared again by the next
     * startLoading; the handler copies its entries with addAll.
     */
    private List<AdUnit> loadedAds;

    public InterstitialBiddingAdLoader(List<AdConfig> adConfigs) {
        super(adConfigs);
        loadedAds = new ArrayList<>();
    }

    @Override
    protected void loadAd(AdConfig config) {
        this.currentAd = config;
        final AdUnit ad = InterstitialAdFactory.getInstance().createAd(config);

        // A config the factory could not turn into an ad is skipped without adding anything to the
        // list.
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

        Log2.debug("InterstitialBiddingAdLoader", "load ad =" + config + ", index =" + index);

        // The next config only starts from inside this listener, so configs load strictly one at a
        // time.
        ad.load(activity, config, new InterstitialAdListener() {
            @Override
            public void onLoaded() {
                Log2.debug("InterstitialBiddingAdLoader", currentAd.toString(), "加载成功");
                loadedAds.add(ad);
                // Failed ads are added too, and the list is reported once the last config has
                // finished. The handler later filters these with isLoaded.
                if (isLast()) {
                    if (listener != null) {
                        listener.onAdsLoaded(loadedAds);
                    }
                } else {
                    next();
                }
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onFailed(String message) {
                Log2.debug("InterstitialBiddingAdLoader", currentAd.toString(), "加载失败");
                loadedAds.add(ad);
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
     * Restarts the round from index 0; with no configs the callback gets a new empty list before
     * this method returns.
     */
    public void startLoading(Activity activity, AdsLoadedCallback listener) {
        Log2.debug("InterstitialBiddingAdLoader", "需要加载的biding广告位的数量是 total = " + size);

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
