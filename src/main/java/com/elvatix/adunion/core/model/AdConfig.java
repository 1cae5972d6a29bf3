package com.elvatix.adunion.core.model;

import java.io.Serializable;

/**
 * One platform entry of an ad position: the platform code, its slot id, the union ids, the
 * request interval (ms), the category (1 fixed price, 2 bidding) and the configured ecpm. The
 * parts of the SDK read the same values under the names they use.
 */
public class AdConfig implements Serializable {
    public final String channel, channelId, platformCode, platform;
    public final String unitId, unityId;
    public final String posId, adId, adPositionId;
    public final long frequencyLimit;
    public final int category, type, priceType, bidType;
    public final int ecpm, defaultEcpm, fixedPrice, price;

    public AdConfig(String platform, String pid, String adUnitId, String unionPosId, long limitTime, int category, int ecpm) {
        this.channel = channelId = platformCode = this.platform = platform;
        this.unitId = unityId = pid;
        this.posId = adId = adUnitId;
        this.adPositionId = unionPosId;
        this.frequencyLimit = limitTime;
        this.category = type = priceType = bidType = category;
        this.ecpm = defaultEcpm = fixedPrice = price = ecpm;
    }

    /** Key of the platform unit made for this entry. */
    public String getCacheKey() {
        return posId + "_" + channel + "_" + unitId + "_" + category;
    }

    public String getKey() {
        return getCacheKey();
    }

    @Override
    public String toString() {
        return "AdConfig{platform=" + channel + ", unitId=" + unitId + ", posId=" + posId + ", placement=" + adPositionId
                + ", limit=" + frequencyLimit + ", category=" + category + ", ecpm=" + ecpm + "}";
    }
}
