/*
 * Interface for an ad loader taking part in bidding: it exposes its bid value, bid type, config
 * and load state, and receives the bidding outcome as success or failure.
 */
package com.elvatix.adunion.base;

import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.status.AdStatus;

public interface AdLoadController {

    int getEcpm();

    int getBidType();

    AdConfig getAdConfig();

    boolean isLoaded();

    void biddingFail(AdStatus status);

    void biddingSuccess(int statusCode, int status, String message);
}
