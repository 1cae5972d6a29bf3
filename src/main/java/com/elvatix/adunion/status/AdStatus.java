/*
 * Plain data holder for a bidding outcome passed to biddingFail: the winning price, a loss reason
 * code and the winning platform.
 */
package com.elvatix.adunion.status;

public class AdStatus {

    public int winPrice;
    public int lossReason;
    public String winPlatform;

}
