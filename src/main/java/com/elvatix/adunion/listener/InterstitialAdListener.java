/*
 * Interstitial callbacks, which report a failure through onFailed rather than onError.
 */
package com.elvatix.adunion.listener;

/** Interstitial events. */
public interface InterstitialAdListener {
    void onLoaded();

    void onShow();

    void onFailed(String message);

    void onClick();

    void onClose();
}
