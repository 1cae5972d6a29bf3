package com.elvatix.adunion.listener;

/** Interstitial events. */
public interface AdListener2 {
    void onLoaded();

    void onShow();

    void onFailed(String message);

    void onClick();

    void onClose();
}
