/*
 * Every SDK event from an adapter passes through here. The loaded flag and any autoRefresh report
 * are handled at once on the calling thread. The host call is then queued with MainThread.post and
 * made only if a listener is set when the runnable runs, so a listener swapped in between receives
 * it.
 */
package com.elvatix.adunion.interstitial;

import lib.common.kit.util.Log2;
import lib.common.kit.util.MainThread;

import com.elvatix.adunion.base.AdBase;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.listener.InterstitialAdListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps the host InterstitialAdListener. It keeps the loaded flag, reports shows and clicks when autoRefresh
 * is set, and posts every host callback to the main thread.
 */
public class InterstitialCallbackProxy extends AdBase implements InterstitialAdListener {

    /**
     * True from onLoaded until onClose or onFailed. BaseInterstitial.isLoaded reads it.
     */
    protected AtomicBoolean loaded = new AtomicBoolean(false);
    private InterstitialAdListener listener;

    public InterstitialCallbackProxy() {

    }

    /**
     * isManaged is passed on to AdBase; BaseInterstitial builds its proxy with true.
     */
    public InterstitialCallbackProxy(boolean isManaged) {
        super(isManaged);
    }

    @Override
    public void onShow() {
        Log2.info("exampleads-interstitial", "Interstitial ad show");
        if (autoRefresh) {
            // adPosition and errorCount come from AdBase. The report is sent before the post, on
            // the thread that delivered the event.
            StatReporter.reportPlatform3Show(adPosition, errorCount);
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onShow();
                }
            }
        });
    }

    @Override
    public void onClick() {
        Log2.info("exampleads-interstitial", "Interstitial ad clicked");
        if (autoRefresh) {
            StatReporter.reportPlatform3Click(adPosition, errorCount);
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    @Override
    public void onClose() {
        Log2.info("exampleads-interstitial", "Interstitial ad closed");
        // Cleared on close so that an ad already shown no longer counts as loaded.
        loaded.set(false);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    @Override
    public void onLoaded() {
        loaded.set(true);
        Log2.info("exampleads-interstitial", "Interstitial ad loaded");
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        });
    }

    @Override
    public void onFailed(final String message) {
        Log2.info("exampleads-interstitial", message);
        // Any failure clears loaded, including the show-time failures that adapters report here.
        loaded.set(false);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(message);
                }
            }
        });
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded.get();
    }
}
