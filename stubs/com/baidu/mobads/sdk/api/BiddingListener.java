// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api); the SDK is not rebuilt.
package com.baidu.mobads.sdk.api;

import java.util.HashMap;

public interface BiddingListener {
    void onBiddingResult(boolean result, String msg, HashMap<String, Object> extra);
}
