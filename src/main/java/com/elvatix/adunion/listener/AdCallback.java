/*
 * Receives the events of one reward video ad, from loading through playback completion.
 */
package com.elvatix.adunion.listener;

/** Reward video events. */
public interface AdCallback {
    void onLoaded();

    void onShow();

    void onError(String message);

    void onClick();

    void onClose();

    void onVideoAdComplete();
}
