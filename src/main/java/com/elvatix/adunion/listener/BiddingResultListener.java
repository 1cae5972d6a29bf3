package com.elvatix.adunion.listener;

import com.elvatix.adunion.banner.BannerAd;

import java.util.List;

/** The banners one loader has finished with. */
public interface BiddingResultListener {
    void onLoaded(List<BannerAd> ads);
}
