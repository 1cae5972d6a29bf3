// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api); the SDK is not rebuilt.
package com.baidu.mobads.sdk.api;

public interface ExpressInterstitialListener {
    void onADLoaded();

    void onAdClick();

    void onAdClose();

    void onAdFailed(int errorCode, String message);

    void onNoAd(int errorCode, String message);

    void onADExposed();

    void onADExposureFailed();

    void onVideoDownloadSuccess();

    void onVideoDownloadFailed();

    void onAdCacheSuccess();

    void onAdCacheFailed();

    void onLpClosed();
}
