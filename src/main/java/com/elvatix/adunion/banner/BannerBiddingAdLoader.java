/*
 * Loads the bidding configs one at a time and hands the gathered banner ads to a single
 * BiddingResultListener. BannerFactory turns each config into an ad, and the next config starts
 * only from the previous ad's callback, through next(). Loading stops once the collected count
 * reaches size or the last config is done, and the whole list is then reported, failures included.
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

public class BannerBiddingAdLoader extends WaterfallLoader {

  private BiddingResultListener listener;
  private WeakReference<Activity> activityRef;
  /**
   * Cleared on each loadAds call; this same list instance is what the listener receives.
   */
  private List<BannerAd> loadedAds = new ArrayList<>();

  public BannerBiddingAdLoader(List<AdConfig> biddingList) {
    super(biddingList);
  }

  @Override
  protected void loadAd(AdConfig info) {
    currentAd = info;
    final BannerAd ad = BannerFactory.getInstance().create(info);
    // A config the factory cannot turn into an ad is skipped without being added to loadedAds.
    if (ad == null) {
      if (isLast()) {
        if (listener != null) {
          listener.onLoaded(loadedAds);
        }
      } else {
        next();
      }
      return;
    }
    // If the activity has been collected, loading stops here and the ads collected so far are
    // reported.
    if (activityRef == null || activityRef.get() == null) {
      if (listener != null) {
        listener.onLoaded(loadedAds);
      }
      return;
    }
    Activity activity = activityRef.get();
    Log2.print("BannerBiddingAdLoader", "load ad =" + info + ", index =" + index);
    ad.load(activity, info, new AdListener() {

      @Override
      public void onLoaded(View view) {
        Log2.print("BannerBiddingAdLoader", currentAd.toString(), "加载成功");
        loadedAds.add(ad);
        // For example, with size 2 and four configs, the second collected ad ends the run and the
        // last two configs are never requested.
        if (loadedAds.size() >= size || isLast()) {
          if (listener != null) {
            listener.onLoaded(loadedAds);
          }
        } else {
          next();
        }
      }

      @Override
      public void onError(String errorMsg) {
        Log2.print("BannerBiddingAdLoader", currentAd.toString(), "加载失败");
        // Failed ads are added as well, so the count can reach size. BannerLoader later filters
        // them with isLoaded().
        loadedAds.add(ad);
        if (loadedAds.size() >= size || isLast()) {
          if (listener != null) {
            listener.onLoaded(loadedAds);
          }
        } else {
          next();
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
  }

  /**
   * Resets the collected list and starts from index 0; with no ads configured, the listener gets
   * an empty list at once. The activity is held weakly so that loading does not keep it alive.
   */
  public void loadAds(Activity activity, BiddingResultListener listener) {
    Log2.print("BannerBiddingAdLoader", "需要加载的biding广告位的数量是 total = " + size);
    this.activityRef = new WeakReference<>(activity);
    this.listener = listener;
    loadedAds.clear();
    index = 0;
    if (hasAds()) {
      loadAt(index);
    } else {
      if (listener != null) {
        listener.onLoaded(new ArrayList<BannerAd>());
      }
    }
  }
}
