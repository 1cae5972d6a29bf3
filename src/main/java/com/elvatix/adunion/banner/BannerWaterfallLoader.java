/*
 * Tries banner configs one at a time in list order until one loads or the list runs out,
 * collecting loaded banners for a bidding callback. load stores the activity weakly, resets the
 * result list and index, and starts at the first config. loadAd builds the banner through
 * BannerFactory and moves on with next when it fails. The callback gets the collected list when a
 * banner loads, when the last config fails, or when the activity is gone.
 */
package com.elvatix.adunion.banner;

import android.app.Activity;
import android.view.View;

import lib.common.kit.util.Log2;

import com.elvatix.adunion.base.WaterfallLoader;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.listener.AdListener;
import com.elvatix.adunion.listener.BiddingResultListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BannerWaterfallLoader extends WaterfallLoader {

    /**
     * Weak, so a waterfall in progress does not keep a finished activity alive; once it has been
     * collected, loadAd ends the chain.
     */
    private WeakReference<Activity> activityRef;
    private BiddingResultListener callback;
    private List<BannerAd> loadedAds = new ArrayList<>();

    public BannerWaterfallLoader(List<AdConfig> itemList) {
        super(itemList);
    }

    @Override
    protected void loadAd(AdConfig adConfig){
        currentAd = adConfig;
        final BannerAd bannerAd = BannerFactory.getInstance().create(adConfig);

        // A null banner means the factory could not build one for this channel, and it is handled
        // like a load error.
        if (bannerAd == null) {
            if (isLast()) {
                if (callback != null) {
                    callback.onLoaded(loadedAds);
                }
            } else {
                next();
            }
        } else if (activityRef != null && activityRef.get() != null) {
            final Activity activity = activityRef.get();
            Log2.debug("BannerWaterFallAdLoader", "load ad =" + adConfig + ", index =" + index);
            bannerAd.load(activity, adConfig, new AdListener() {
                @Override
                public void onError(String message) {
                    Log2.debugWithExtra("BannerWaterFallAdLoader", currentAd.toString(), "");
                    if (isLast()) {
                        if (callback != null) {
                            callback.onLoaded(loadedAds);
                        }
                    } else {
                        next();
                    }
                }

                @Override
                public void onLoaded(View view) {
                    Log2.debugWithExtra("BannerWaterFallAdLoader", currentAd.toString(), "");
                    // The chain stops here: a success does not call next, so later configs are not
                    // tried once one banner has loaded.
                    loadedAds.add(bannerAd);
                    if (callback != null) {
                        callback.onLoaded(loadedAds);
                    }
                }

                @Override
                public void onShow() {

                }

                @Override
                public void onClick() {

                }

                @Override
                public void onClose() {

                }
            });
        } else if (callback != null) {
            callback.onLoaded(loadedAds);
        }
    }

    public void load(Activity activity, BiddingResultListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = listener;
        loadedAds.clear();
        // Resetting the index and the list lets a second load call restart from the first config.
        index = 0;
        // With no configs, the listener is answered at once with a new empty list rather than with
        // loadedAds.
        if (hasAds()) {
            loadAt(index);
        } else {
            if (listener != null) {
                listener.onLoaded(new ArrayList<BannerAd>());
            }
        }
    }
}
