/*
 * Runs one interstitial load round for an ad position. loadAd resets state and starts a bidding
 * loader and a waterfall loader, and each reports its ads through a callback that appends them to
 * loadedAds and notifies observers. The handler observes itself, so each report reaches update,
 * which counts reports and, from the second one on, either fails the round or picks the
 * highest-priced loaded ad in selectBestAd. showAd later shows that chosen ad.
 */
package com.elvatix.adunion.interstitial;

import android.app.Activity;

import com.elvatix.adunion.status.AdStatus;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.InterstitialAdListener;
import com.elvatix.adunion.listener.AdsLoadedCallback;

import lib.common.kit.util.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

public class InterstitialAdHandler extends Observable implements Observer {

    private List<AdUnit> loadedAds;
    private AdUnit bestAd;
    /**
     * Counts loader reports in the current round; loadAd resets it to 0.
     */
    private AtomicInteger loadCount = new AtomicInteger(0);
    private InterstitialBiddingAdLoader biddingLoader;
    private InterstitialWaterFallAdLoader waterfallLoader;
    private AdPositionMeta config;
    /**
     * Highest and second-highest price seen by selectBestAd; both start at 0 each round.
     */
    private int maxEcpm = 0;
    private int secondEcpm = 0;
    private InterstitialCallbackProxy callback;
    private long startTime;
    private Activity activity;

    public InterstitialAdHandler(AdPositionMeta config) {
        this.config = config;
        loadedAds = new ArrayList<>();
    }

    /**
     * setChanged must come first, since Observable only notifies after it; the ads list is passed
     * along, though update does not read it.
     */
    private void notifyAds(List<AdUnit> ads) {
        setChanged();
        notifyObservers(ads);
    }

    private void startBidding() {
        biddingLoader.startLoading(activity, new AdsLoadedCallback<AdUnit>() {
            @Override
            public void onAdsLoaded(List<AdUnit> ads) {
                Log2.debug("InterstitialAdHandler", "biding size = " + ads.size());
                loadedAds.addAll(ads);
                notifyAds(ads);

            }
        });
    }

    private void startWaterfall() {
        waterfallLoader.startLoading(activity, new AdsLoadedCallback<AdUnit>() {
            @Override
            public void onAdsLoaded(List<AdUnit> ads) {
                Log2.debug("InterstitialAdHandler", "waterfall size = " + ads.size());
                loadedAds.addAll(ads);
                notifyAds(ads);
            }
        });
    }

    /**
     * Bidding ads are priced by getEcpm and the others by their config ecpm, and ads that are not
     * loaded are skipped. Because the test is <=, a later ad with an equal price replaces the
     * earlier one, and a loaded ad priced 0 still beats the starting 0. Example: loaded prices
     * 300, 500, 400 give max/second 300/0, then 500/300, then 500/400, with the 500 ad as bestAd.
     */
    private void selectBestAd() {

        int size = loadedAds.size();
        for (int i = 0; i < size; i++) {
            AdUnit ad = loadedAds.get(i);
            if (ad.isLoaded()) {
                // 2 = bidding ad
                if (ad.getBidType() == 2) {
                    Log2.debug("InterstitialAdHandler", "加载成功的插屏biding广告：posId = " + ad.getAdConfig().posId + ", platform = " + ad.getAdConfig().platform + ", ecpm = " + ad.getEcpm());
                    if (maxEcpm <= ad.getEcpm()) {

                        secondEcpm = maxEcpm;
                        maxEcpm = ad.getEcpm();

                        bestAd = ad;
                    } else if (secondEcpm < ad.getEcpm()) {
                        secondEcpm = ad.getEcpm();
                    }

                } else {
                    Log2.debug("InterstitialAdHandler", "加载成功的插屏waterfall广告：posId = " + ad.getAdConfig().posId + ", platform = " + ad.getAdConfig().platform + ", ecpm = " + ad.getAdConfig().ecpm);
                    if (maxEcpm <= ad.getAdConfig().ecpm) {
                        secondEcpm = maxEcpm;
                        maxEcpm = ad.getAdConfig().ecpm;

                        bestAd = ad;
                    } else if (secondEcpm < ad.getAdConfig().ecpm) {
                        secondEcpm = ad.getAdConfig().ecpm;
                    }
                }
            }

        }
        for (int i = 0; i < size; i++) {
            AdUnit ad = loadedAds.get(i);
            if (ad == bestAd) {
                // The winner is told its own price, the runner-up price and its platform. Every
                // other ad gets the winning price and platform, or winPrice 0 and "0" when nothing
                // won.
                ad.biddingSuccess(maxEcpm, secondEcpm, ad.getAdConfig().platform);
            } else {
                AdStatus status = new AdStatus();
                if (bestAd != null) {
                    status.winPrice = maxEcpm;
                    status.winPlatform = bestAd.getAdConfig().platform;
                } else {
                    status.winPrice = 0;
                    status.winPlatform = "0";
                }
                status.lossReason = 0;
                ad.biddingFail(status);
            }
        }
        // Time spent runs from the loadAd call to this point, and the reported price is the
        // winning maxEcpm.
        if (bestAd != null) {
            bestAd.bindListener(callback);
            long spent = System.currentTimeMillis() - startTime;
            StatReporter.reportPlatform3AllRequestSuccess(bestAd.getAdConfig(), spent, maxEcpm);
            callback.onLoaded();
        } else {
            long spent = System.currentTimeMillis() - startTime;
            StatReporter.reportPlatform3AllRequestError(config.posId, spent);
            callback.onFailed("插屏广告全部加载失败");
        }
    }

    /**
     * Shows the ad chosen by the last round; without one, the failure goes through the proxy that
     * loadAd created.
     */
    public void showAd() {
        if (bestAd != null) {
            bestAd.show();
        } else {
            callback.onFailed("AD not ready now!");
        }
    }

    public void loadAd(Activity activity, InterstitialAdListener adListener) {
        this.activity = activity;
        callback = new InterstitialCallbackProxy();
        callback.setListener(adListener);
        // A null position config fails at once, before the observer is registered or any loader
        // starts.
        if (config == null) {
            callback.onFailed("Can not load ad,please check the posId is correct");
            return;
        }
        // Observable ignores a repeated addObserver of the same object, so calling loadAd again
        // keeps a single registration.
        this.addObserver(this);
        loadedAds.clear();
        loadCount.set(0);
        startTime = System.currentTimeMillis();
        biddingLoader = new InterstitialBiddingAdLoader(config.biddingConfigs);
        waterfallLoader = new InterstitialWaterFallAdLoader(config.waterfallConfigs);
        maxEcpm = 0;
        secondEcpm = 0;
        bestAd = null;
        // All state is reset before the loaders start because a loader with no configs reports
        // synchronously inside startLoading, and update would otherwise see stale values.
        startBidding();
        startWaterfall();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Counts notifications, not distinct loaders, so any report after the second runs the
        // check again.
        loadCount.incrementAndGet();
        Log2.debug("InterstitialAdHandler", "loadFlag.get() = " + loadCount.get());
        if (loadCount.get() >= 2) { // 竞价和瀑布流两路都已返回
            // Empty means neither loader returned an ad object at all; ads that failed to load are
            // filtered later in selectBestAd.
            if (loadedAds.isEmpty()) {
                long spent = System.currentTimeMillis() - startTime;
                StatReporter.reportPlatform3AllRequestError(config.posId, spent);
                callback.onFailed("插屏广告全部加载失败");
            } else { // 有广告加载完成
                selectBestAd();
            }
        }
    }

}
