/*
 * Holds one ad position in final fields, each value under two names. platform is set to posId, and
 * each pair of list fields refers to the very list the caller passed, with no copy taken, so later
 * changes to that list show here.
 */
package com.elvatix.adunion.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * An ad position: its id with the waterfall and the bidding (competitive) platform entries.
 */
public class AdPositionMeta implements Serializable {
    public final String posId, platform;
    public final List<AdConfig> waterfallList, waterfallConfigs;
    public final List<AdConfig> biddingList, biddingConfigs;

    public AdPositionMeta(String posId, List<AdConfig> waterfall, List<AdConfig> competitive) {
        this.posId = platform = posId;
        this.waterfallList = waterfallConfigs = waterfall;
        this.biddingList = biddingConfigs = competitive;
    }

    @Override
    public String toString() {
        return "AdPositionMeta{posId=" + posId + ", waterfall=" + waterfallList + ", bidding=" + biddingList + "}";
    }
}
