/*
 * Runs bidding and waterfall banner loads side by side for one ad position and picks a single ad
 * to show. load resets the per-request state and starts both loaders. Each loader reports its list
 * once; the list is added to ads and pushed to update through the Observable mechanism, with this
 * object as its own observer. When the second report arrives, selectBestAd ranks the loaded ads by
 * ecpm, tells each ad whether it won, records stats and gives the winner's view to the caller, or
 * reports failure if no ad loaded.
 */
package com.elvatix.adunion.banner;

import android.app.Activity;

import lib.common.kit.util.Log2;

import com.elvatix.adunion.base.AdLoadController;
import com.elvatix.adunion.status.AdStatus;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.listener.AdListener;
import com.elvatix.adunion.listener.BiddingResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

public class BannerLoader extends Observable implements Observer {

  private AdPositionMeta config;
  private Activity activity;
  private BannerListener callback;
  /**
   * Counts finished loaders; selection waits until this reaches 2, one report from bidding and one
   * from waterfall.
   */
  private AtomicInteger loadCount = new AtomicInteger(0);
  private BannerBiddingAdLoader biddingLoader;
  private BannerWaterfallLoader waterfallLoader;
  private long startTime;
  private List<BannerAd> ads = new ArrayList<>();
  private BannerAd bestAd;
  /**
   * Top and runner-up ecpm of the current request, used for the win and loss notices.
   */
  private int maxEcpm = 0, secondEcpm = 0;

  public BannerLoader(AdPositionMeta config) {
    this.config = config;
  }

  private void notifyLoaded(List<BannerAd> ads) {
    setChanged();
    notifyObservers(ads);
  }

  public void load(Activity activity, AdListener listener) {
    this.activity = activity;
    callback = new BannerListener(listener);
    if (config == null) {
      callback.onError("Can not load ad,please check the posId is correct");
      return;
    }

    // Observable keeps each observer only once, so repeated load calls do not register this object
    // twice.
    addObserver(this);
    // Per-request state is reset here so that a new load does not mix with the results of an
    // earlier one.
    ads.clear();
    loadCount.set(0);
    startTime = System.currentTimeMillis();
    biddingLoader = new BannerBiddingAdLoader(config.biddingList);
    waterfallLoader = new BannerWaterfallLoader(config.waterfallList);
    maxEcpm = 0;
    secondEcpm = 0;
    bestAd = null;
    startBidding();
    startWaterfall();
  }

  private void startBidding() {
    biddingLoader.loadAds(activity, new BiddingResultListener() {
      @Override
      public void onLoaded(List<BannerAd> list) {
        Log2.print("BannerAdHandler", "biding size = " + list.size());
        ads.addAll(list);
        notifyLoaded(list);
      }
    });
  }

  private void startWaterfall() {
    waterfallLoader.load(activity, new BiddingResultListener() {
      @Override
      public void onLoaded(List<BannerAd> list) {
        Log2.print("BannerAdHandler", "waterfall size = " + list.size());
        ads.addAll(list);
        notifyLoaded(list);
      }
    });
  }

  /**
   * Example: loaded ads worth 50 (bidding), 80 and 60 give max 50, then max 80 with second 50,
   * then second 60; the 80 ad wins and receives biddingSuccess(80, 60, platform). Ads that did not
   * load are skipped here but still get biddingFail below.
   */
  private void selectBestAd() {
    int size = ads.size();
    for (int i = 0; i < size; i++) {
      BannerAd ad = ads.get(i);
      if (ad.isLoaded()) {
        // type 2 is a bidding ad, anything else uses the configured ecpm
        if (ad.getBidType() == 2) {
          Log2.print("BannerAdHandler",
              "加载成功的横幅biding广告：posId = " + ad.getAdConfig().unitId
                  + ", platform = " + ad.getAdConfig().platformCode + ", ecpm = "
                  + ad.getEcpm());
          // With <= a later ad of equal ecpm replaces the earlier winner.
          if (maxEcpm <= ad.getEcpm()) {
            secondEcpm = maxEcpm;
            maxEcpm = ad.getEcpm();
            bestAd = ad;
          } else if (secondEcpm < ad.getEcpm()) {
            secondEcpm = ad.getEcpm();
          }
        } else {
          Log2.print("BannerAdHandler",
              "加载成功的横幅waterfall广告：posId = " + ad.getAdConfig().unitId
                  + ", platform = " + ad.getAdConfig().platformCode + ", ecpm = "
                  + ad.getAdConfig().defaultEcpm);
          if (maxEcpm <= ad.getAdConfig().defaultEcpm) {
            secondEcpm = maxEcpm;
            maxEcpm = ad.getAdConfig().defaultEcpm;
            bestAd = ad;
          } else if (secondEcpm <= ad.getAdConfig().defaultEcpm) {
            secondEcpm = ad.getAdConfig().defaultEcpm;
          }
        }
      }
    }

    // Every collected ad gets exactly one outcome call. The winner gets biddingSuccess with the top and
    // second ecpm. The rest get biddingFail with the winning ecpm and platform, or with winPrice 0 and
    // platform "0" when nothing won.
    for (int i = 0; i < size; i++) {
      AdLoadController ad = ads.get(i);
      if (ad == bestAd) {
        ad.biddingSuccess(maxEcpm, secondEcpm, ad.getAdConfig().platformCode);
      } else {
        AdStatus adStatus;
        if (bestAd != null) {
          adStatus = new AdStatus();
          adStatus.winPrice = maxEcpm;
          adStatus.winPlatform = bestAd.getAdConfig().platformCode;
        } else {
          adStatus = new AdStatus();
          adStatus.winPrice = 0;
          adStatus.winPlatform = "0";
        }
        adStatus.lossReason = 0;
        ad.biddingFail(adStatus);
      }
    }

    // The winner's events are routed to the caller's listener before its view is handed over.
    if (bestAd != null) {
      bestAd.setAdListener(callback);
      long duration = System.currentTimeMillis() - startTime;
      StatReporter.reportGdtAllRequestSuccess(bestAd.getAdConfig(), duration, maxEcpm);
      callback.onLoaded(bestAd.getView());
    } else {
      long duration = System.currentTimeMillis() - startTime;
      StatReporter.reportGdtAllRequestError(config.posId, duration);
      callback.onError("Banner广告全部加载失败");
    }
  }

  @Override
  public void update(Observable o, Object obj) {
    loadCount.incrementAndGet();
    Log2.print("BannerAdHandler", "loadFlag.get() = " + loadCount.get());
    // Ads is empty when both loaders returned nothing, so there is nothing to rank.
    if (loadCount.get() >= 2) {
      if (ads.isEmpty()) {
        long duration = System.currentTimeMillis() - startTime;
        StatReporter.reportGdtAllRequestError(config.posId, duration);
        callback.onError("Banner广告全部加载失败");
      } else {
        selectBestAd();
      }
    }
  }
}
