/*
 * Tries waterfall reward-video configs in order until one loads, stepping through them with the
 * WaterfallLoader base. The first adapter that loads is added to loadedAds and reported at once,
 * which ends the walk. A failure moves on to the next config, and running out of configs reports
 * the collected list. Failed adapters are never kept.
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

public class RewardVideoWaterfallAdLoader extends WaterfallLoader {

    /**
     * Only adapters that reported onLoaded are added; each startLoading clears it.
     */
    private List<RewardVideoAdLoader> loadedAds = new ArrayList<>();

    private WeakReference<Activity> activityRef;

    private AdsLoadedCallback loadListener;

    public RewardVideoWaterfallAdLoader(List<AdConfig> ads) {
        super(ads);
    }

    @Override
    protected void loadAd(final AdConfig ad) {
        currentAd = ad;
        final RewardVideoAdLoader adapter = RewardVideoAdFactory.getInstance().createAdapter(ad);

        // A config with no adapter is skipped the same way as a failed load.
        if (adapter == null) {
            if (isLast()) {
                if (loadListener != null) {
                    loadListener.onAdsLoaded(loadedAds);
                }
            } else {
                next();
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

        Log2.debug("RewardVideoWaterFallAdLoader", "load ad =" + ad + ", index =" + index);
        adapter.loadAd(activity, ad, adIndex, new AdCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onError(String reason) {
                Log2.debug("RewardVideoWaterFallAdLoader", currentAd.toString(), "加载失败");

                // After the last config fails, the listener still gets a report, so the handler's
                // count advances even with an empty list.
                if (isLast()) {
                    if (loadListener != null) {
                        loadListener.onAdsLoaded(loadedAds);
                    }
                } else {
                    next();
                }
            }

            @Override
            public void onLoaded() {
                Log2.debug("RewardVideoWaterFallAdLoader", currentAd.toString(), "加载成功");

                // A success ends the walk: next() is not called, so lower configs are not tried.
                loadedAds.add(adapter);
                if (loadListener != null) {
                    loadListener.onAdsLoaded(loadedAds);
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
     * Same reset as the bidding loader; adIndex carries the handler's posId to each adapter.
     */
    public void startLoading(Activity activity, int adIndex, AdsLoadedCallback listener) {
        this.adIndex = adIndex;
        activityRef = new WeakReference<>(activity);
        loadListener = listener;
        loadedAds.clear();
        index = 0;
        if (hasAds()) {
            loadAt(index);
        } else {
            if (loadListener != null) {
                // An empty list still counts as this loader's report in the handler.
                loadListener.onAdsLoaded(new ArrayList<RewardVideoAdLoader>());
            }
        }
    }
}
