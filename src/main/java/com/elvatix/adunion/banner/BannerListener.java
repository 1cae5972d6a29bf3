/*
 * Wraps a caller's AdListener for banner events. Each callback logs, updates the loaded flag where
 * relevant, and may report show or click statistics before forwarding to the delegate if one is
 * set. The delegate can be swapped later with setDelegate. isLoaded reads the flag that onLoaded
 * sets and that onError and onClose clear.
 */
package com.elvatix.adunion.banner;

import android.view.View;

import lib.common.kit.util.Log2;

import com.elvatix.adunion.base.AdBase;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.listener.AdListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class BannerListener extends AdBase implements AdListener {

    /**
     * Atomic, so isLoaded sees the latest value even when SDK callbacks arrive on another thread.
     */
    protected AtomicBoolean loaded = new AtomicBoolean(false);
    private AdListener delegate;

    public BannerListener(AdListener originalListener) {
        this.delegate = originalListener;
    }

    @Override
    public void onError(String message) {
        Log2.info("au4399-banner", message);
        loaded.set(false);
        if (this.delegate != null) {
            this.delegate.onError(message);
        }
    }

    @Override
    public void onLoaded(View view) {
        Log2.info("au4399-banner", "Banner ad loaded");
        loaded.set(true);
        if (this.delegate != null) {
            this.delegate.onLoaded(view);
        }
    }

    @Override
    public void onClick() {
        Log2.info("au4399-banner", "Banner ad clicked");
        // Statistics are reported only when the inherited autoRefresh flag is true, passing the
        // position and errorCount set through AdBase; onShow follows the same rule.
        if (autoRefresh) {
            StatReporter.reportGdtClick(adPosition, errorCount);
        }
        if (this.delegate != null) {
            this.delegate.onClick();
        }
    }

    @Override
    public void onClose() {
        Log2.info("au4399-banner", "Banner ad closed");
        loaded.set(false);
        if (this.delegate != null) {
            this.delegate.onClose();
        }
    }

    @Override
    public void onShow() {
        Log2.info("au4399-banner", "Banner ad show");
        if (autoRefresh) {
            StatReporter.reportGdtShow(adPosition, errorCount);
        }
        if (delegate != null) {
            delegate.onShow();
        }
    }

    public void setDelegate(AdListener listener) {
        this.delegate = listener;
    }

    public boolean isLoaded() {
        return loaded.get();
    }
}
