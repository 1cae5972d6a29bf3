/*
 * Loads bidding reward-video configs one after another through the WaterfallLoader base, creating
 * an adapter for each config with RewardVideoAdFactory. Every adapter that answers, whether it
 * loaded or failed, is kept in loadedAds. The whole list goes to the listener once the last config
 * has answered. startLoading resets the list and index and must run first; with no configs it
 * reports an empty list at once.
 */
package com.elvatix.adunion.rewardvideo;

import android.app.Activity;

import com.elvatix.adunion.base.WaterfallLoader;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.listener.AdCallback;
import com.elvatix.adunion.listener.AdsLoadedCallback;
import lib.common.kit.util.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RewardVideoBiddingAdLoader extends WaterfallLoader {

    /**
     * Also holds adapters that failed; the handler filters them out with isLoaded().
     */
    private List<RewardVideoAdLoader> loadedAds = new ArrayList<>();

    /**
     * Held weakly so a pending load does not keep the Activity reachable; a cleared reference ends
     * loading early.
     */
    private WeakReference<Activity> activityRef;

    private AdsLoadedCallback loadListener;

    public RewardVideoBiddingAdLoader(List<AdConfig> ads) {
        super(ads);
    }

    @Override
    protected void loadAd(final AdConfig ad) {
        // Stored so that the log lines inside the callback can name the config.
        currentAd = ad;
        final RewardVideoAdLoader adapter = RewardVideoAdFactory.getInstance().createAdapter(ad);

        // A config the factory cannot turn into an adapter is skipped. If it was the last one,
        // whatever has been collected is reported.
        if (null == adapter) {
            if (index < size - 1) {
                next();
            } else {
                if (loadListener != null) {
                    loadListener.onAdsLoaded(loadedAds);
                }
            }
            return;
        }

        // If the Activity has been collected, loading stops here and the collected list is
        // reported.
        if (activityRef == null || activityRef.get() == null) {
            if (loadListener != null) {
                loadListener.onAdsLoaded(loadedAds);
            }
            return;
        }

        Activity activity = activityRef.get();

        Log2.debug("RewardVideoBiddingAdLoader", "load ad =" + ad + ", index =" + index);
        // adIndex is the posId given to startLoading and is passed on to every adapter.
        adapter.loadAd(activity, ad, adIndex, new AdCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onError(String reason) {
                Log2.debug("RewardVideoBiddingAdLoader", currentAd.toString(), "加载失败");
                loadedAds.add(adapter);
                // The list is reported once the last config has answered. Until then the next
                // config is loaded.
                if (index >= size - 1) {
                    if (loadListener != null) {
                        loadListener.onAdsLoaded(loadedAds);
                    }
                } else {
                    next();
                }
            }

            @Override
            public void onLoaded() {
                Log2.debug("RewardVideoBiddingAdLoader", currentAd.toString(), "加载成功");
                // Same path as onError: a success does not end the round, so every config is still
                // tried and can compete on price.
                loadedAds.add(adapter);
                if (index >= size - 1) {
                    if (loadListener != null) {
                        loadListener.onAdsLoaded(loadedAds);
                    }
                } else {
                    next();
                }
            }

            @Override
            public void onClose() {

            }

            @Override
            public void onVideoAdComplete() {

            }
        });
    }

    /**
     * Called again on each preload from the handler. Clearing loadedAds keeps the previous round's
     * adapters from being reported a second time.
     */
    public void startLoading(Activity activity, int adIndex, AdsLoadedCallback listener) {
        Log2.debug("RewardVideoBiddingAdLoader", "需要加载的biding广告位的数量是 total = " + size);
        activityRef = new WeakReference<>(activity);
        this.adIndex = adIndex;
        loadListener = listener;
        loadedAds.clear();
        index = 0;
        if (hasAds()) {
            loadAt(index);
        } else {
            if (loadListener != null) {
                // A fresh empty list is passed so that the handler still counts this loader's
                // report.
                loadListener.onAdsLoaded(new ArrayList<RewardVideoAdLoader>());
            }
        }
    }
}
