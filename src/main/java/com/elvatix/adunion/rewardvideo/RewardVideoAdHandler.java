/*
 * Runs one reward-video load for an ad position by starting a bidding loader and a waterfall
 * loader side by side. It then picks the loaded ad with the highest eCPM and relays that ad's
 * events to the caller's listener. The class observes itself: each loader's result list is
 * appended to loadedAds and pushed through notifyObservers, and update() counts these reports
 * before running selectBestAd. loadAd must be called before showAd or isAdReady mean anything.
 * Closing the shown ad calls resetState, which preloads the next round with the same activity and
 * posId.
 */
package com.elvatix.adunion.rewardvideo;

import android.app.Activity;

import com.elvatix.adunion.base.AdLoadController;
import com.elvatix.adunion.status.AdStatus;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.listener.AdCallback;
import com.elvatix.adunion.listener.AdsLoadedCallback;
import lib.common.kit.util.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

public class RewardVideoAdHandler extends Observable implements Observer {

    /**
     * Activity passed to loadAd, reused by resetState when a closed ad triggers the next preload.
     */
    private Activity activity;

    private int posId;

    /**
     * Created anew on each loadAd. Every event of the chosen ad and every overall error goes
     * through it.
     */
    private RewardVideoDispatcher callback;

    /**
     * Highest and second-highest eCPM found by selectBestAd; the winner receives both through
     * biddingSuccess.
     */
    private int bestEcpm;

    private int secondEcpm;

    /**
     * Set by each resetState; the load duration sent to StatReporter is measured from it.
     */
    private long startTime;

    private RewardVideoBiddingAdLoader biddingLoader;

    private RewardVideoWaterfallAdLoader waterfallLoader;

    /**
     * Number of loader reports received since the last resetState, compared against 2 in update().
     */
    private AtomicInteger loadedCount = new AtomicInteger(0);

    /**
     * Adapters reported by either loader in the current round. The bidding loader also adds failed
     * ones, which is why selectBestAd checks isLoaded().
     */
    private List<RewardVideoAdLoader> loadedAds = new ArrayList<>();

    /**
     * Winner of the last selectBestAd. It is null before a win, after a round with no loaded ad
     * and after resetState; isAdReady reports exactly this.
     */
    private RewardVideoAdLoader bestAd;

    private AdPositionMeta adPosition;

    public RewardVideoAdHandler(AdPositionMeta adPositionMeta) {
        adPosition = adPositionMeta;
        // Registering itself as observer makes notifyAdsLoaded land in this object's update().
        addObserver(this);

        bestEcpm = 0;
        secondEcpm = 0;
    }

    private void notifyAdsLoaded(List<RewardVideoAdLoader> ads) {
        // java.util.Observable skips notifying observers unless setChanged was called first.
        setChanged();
        notifyObservers(ads);
    }

    //重置状态，进行竞价和瀑布流广告的加载
    private void resetState() {
        // Everything from the previous round is dropped first, so update() counts only this
        // round's reports and selectBestAd compares only this round's adapters.
        loadedAds.clear();
        loadedCount.set(0);
        startTime = System.currentTimeMillis();
        bestEcpm = 0;
        secondEcpm = 0;
        bestAd = null;
        startBiddingLoad();
        startWaterfallLoad();
    }

    private void startBiddingLoad() {
        biddingLoader.startLoading(activity, posId, new AdsLoadedCallback<RewardVideoAdLoader>() {
            @Override
            public void onAdsLoaded(List<RewardVideoAdLoader> ads) {
                Log2.debug("RewardVideoAdHandler", "biding size = " + ads.size());
                // The list is added before notifying so that update() sees these adapters when it
                // counts the report.
                loadedAds.addAll(ads);
                notifyAdsLoaded(ads);
            }
        });
    }

    private void startWaterfallLoad() {
        waterfallLoader.startLoading(activity, posId, new AdsLoadedCallback<RewardVideoAdLoader>() {
            @Override
            public void onAdsLoaded(List<RewardVideoAdLoader> ads) {
                Log2.debug("RewardVideoAdHandler", "waterfall size = " + ads.size());
                loadedAds.addAll(ads);
                notifyAdsLoaded(ads);
            }
        });
    }

    //广告加载成功，选择一款最合适的广告
    private void selectBestAd() {
        //遍历进行广告的筛选，找到bestEcpm 和secondEcpm
        int size = loadedAds.size();
        // Bidding ads (bid type 2) compete with their getEcpm(), and waterfall ads with the eCPM
        // stored in their AdConfig. With <=, a later ad at an equal price takes the lead. Example
        // with prices 30, 50, 40 in that order: 30 becomes best; 50 takes best and pushes 30 to
        // second; 40 loses to 50 but beats 30, giving best 50 and second 40.
        for (int i = 0; i < size; i++) {
            RewardVideoAdLoader ad = loadedAds.get(i);
            if (ad.isLoaded()) {
                // 2: bidding ad
                if (ad.getBidType() == 2) {
                    Log2.debug("RewardVideoAdHandler", "加载成功的激励biding广告：posId = " + ad.getAdConfig().posId
                            + ", platform = " + ad.getAdConfig().platform + ", ecpm = " + ad.getEcpm());
                    if (bestEcpm <= ad.getEcpm()) {
                        secondEcpm = bestEcpm;
                        bestEcpm = ad.getEcpm();
                        bestAd = ad;
                    } else if (secondEcpm < ad.getEcpm()) {
                        secondEcpm = ad.getEcpm();
                    }
                } else {
                    Log2.debug("RewardVideoAdHandler", "加载成功的激励waterfall广告：posId = " + ad.getAdConfig().posId
                            + ", platform = " + ad.getAdConfig().platform + ", ecpm = " + ad.getAdConfig().ecpm);
                    if (bestEcpm <= ad.getAdConfig().ecpm) {
                        secondEcpm = bestEcpm;
                        bestEcpm = ad.getAdConfig().ecpm;
                        bestAd = ad;
                    } else if (secondEcpm < ad.getAdConfig().ecpm) {
                        secondEcpm = ad.getAdConfig().ecpm;
                    }
                }
            }
        }

        //通知所有的广告bestEcpm 和secondEcpm
        for (int i = 0; i < size; i++) {
            // Every adapter in the list hears the outcome. The winner gets biddingSuccess with
            // both prices. Each other adapter gets biddingFail with the winning price and
            // platform, or with price 0 and platform "0" when nothing won.
            AdLoadController ad = loadedAds.get(i);
            if (ad == bestAd) {
                ad.biddingSuccess(bestEcpm, secondEcpm, ad.getAdConfig().platform);
            } else {
                AdStatus status = new AdStatus();
                if (bestAd != null) {
                    status.winPrice = bestEcpm;
                    status.winPlatform = bestAd.getAdConfig().platform;
                } else {
                    status.winPrice = 0;
                    status.winPlatform = "0";
                }
                status.lossReason = 0;
                ad.biddingFail(status);
            }
        }
        if (bestAd != null) {
            //设置广告的回调
            bestAd.setCallback(new AdCallback() {
                @Override
                public void onShow() {
                    callback.onShow();
                }

                @Override
                public void onClick() {
                    callback.onClick();
                }

                @Override
                public void onError(String reason) {
                    callback.onError(reason);
                }

                @Override
                public void onLoaded() {
                    callback.onLoaded();
                }

                @Override
                public void onClose() {
                    callback.onClose();
                    Log2.debug("RewardVideoAdHandler", "预加载");
                    // Starts the next round right after a close, so an ad can be ready for the
                    // next show.
                    resetState();
                }

                @Override
                public void onVideoAdComplete() {
                    callback.onVideoAdComplete();
                }
            });
            //广告加载成功
            long loadingDuration = System.currentTimeMillis() - startTime;
            StatReporter.reportToutiaoAllRequestSuccess(bestAd.getAdConfig(), loadingDuration, bestEcpm);
            callback.onLoaded();
            Log2.debug("RewardVideoAdHandler", "加载成功 竞价结束");
        } else {
            //所有广告都加载失败
            long loadingDuration = System.currentTimeMillis() - startTime;
            StatReporter.reportToutiaoAllRequestError(adPosition.platform, loadingDuration);
            callback.onError("激励视频广告全部加载失败");
            Log2.debug("RewardVideoAdHandler", "加载失败 竞价结束");
        }
    }

    /**
     * show the rewardVideo ad
     *
     * @param activity activity
     */
    public void showAd(Activity activity) {
        // Shows the winner with its own config. Before a win, after a failed round or after a
        // close has reset the round, the caller gets onError instead.
        if (bestAd != null) {
            bestAd.showAd(activity, bestAd.getAdConfig());
        } else {
            callback.onError("AD not ready now!");
        }
    }

    /**
     * load the RewardVideo ad
     *
     * @param activity activity
     * @param posId    posId
     */
    public void loadAd(Activity activity, final int posId, AdCallback listener) {
        this.activity = activity;
        this.posId = posId;

        // A new dispatcher per call replaces the previous listener.
        this.callback = new RewardVideoDispatcher();
        this.callback.setListener(listener);

        //如果没有找到广告位信息，则调用 onAdError方法
        if (adPosition == null) {
            // Without position metadata no loader is built, so bestAd stays null and showAd falls
            // through to onError.
            this.callback.onError("Can not load ad,please check the posId is correct");
            return;
        }

        // The loaders are rebuilt on every loadAd, each from its own config list of the position.
        biddingLoader = new RewardVideoBiddingAdLoader(adPosition.biddingConfigs);
        waterfallLoader = new RewardVideoWaterfallAdLoader(adPosition.waterfallConfigs);

        resetState();
    }

    public boolean isAdReady() {
        return bestAd != null;
    }

    @Override
    public void update(Observable observable, Object data) {
        loadedCount.incrementAndGet();
        // Selection waits for at least two reports, one expected from each loader. An empty list
        // at that point means neither loader returned any adapter.
        if (loadedCount.get() >= 2) {
            if (loadedAds.isEmpty()) {
                //激励视频广告全部加载失败
                long loadingDuration = System.currentTimeMillis() - startTime;
                StatReporter.reportToutiaoAllRequestError(adPosition.platform, loadingDuration);
                callback.onError("激励视频广告全部加载失败");
            } else {
                //对广告列表进行竞价和通知
                selectBestAd();
            }
        }
    }

}
