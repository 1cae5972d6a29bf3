/*
 * Shared load flow for the interstitial adapters. load stores the activity and slot and points the
 * shared InterstitialCallbackProxy at the host listener. It then rejects throttled requests and
 * requests whose SDK class is missing, and asks InitializeManager to get the platform SDK ready.
 * Only after init succeeds is intervalMillis stamped and the subclass's doLoad run, so subclass
 * timings cover the ad request alone. Subclasses report results through callback, whose loaded
 * flag backs isLoaded.
 */
package com.elvatix.adunion.interstitial;

import android.app.Activity;

import lib.common.kit.util.SdkClassChecker;

import com.elvatix.adunion.callback.AdCallback;
import com.elvatix.adunion.message.AdMessages;
import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.h.platform.AdPlatform;
import com.elvatix.adunion.h.throttle.ThrottledTask;
import com.elvatix.adunion.listener.InterstitialAdListener;
import com.elvatix.adunion.init.InitializeManager;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseInterstitial extends ThrottledTask implements AdUnit {

    protected Activity activity;
    protected AtomicBoolean ready = new AtomicBoolean(false);
    protected AdConfig slot;
    /**
     * Built with isManaged true. One proxy serves the adapter across all its loads, and only its
     * listener is swapped.
     */
    protected InterstitialCallbackProxy callback = new InterstitialCallbackProxy(true);

    protected abstract void doLoad();

    @Override
    public void load(final Activity activity, final AdConfig slot, InterstitialAdListener listener) {
        // Set before any check so that the failure paths below reach this listener.
        callback.setListener(listener);
        callback.setAdPosition(slot);
        this.slot = slot;
        this.activity = activity;
        if (isThrottled(slot.frequencyLimit)) {
            // A throttled request goes straight to listener. It bypasses the proxy, so loaded
            // is unchanged and nothing is posted to the main thread.
            listener.onFailed(AdMessages.frequencyLimitMessage(slot.frequencyLimit));
            return;
        }
        if (SdkClassChecker.isClassMissing(getTag())) {
            callback.onFailed(AdMessages.loadFailedWithoutCode("Interstitial", AdMessages.sdkNotFoundMessage(getTag())));
            return;
        }
        InitializeManager.load(slot, new AdCallback() {

            @Override
            public void onLoaded() {
                // Stamped here and not at the start of load, so reported request times leave out
                // SDK init.
                intervalMillis = System.currentTimeMillis();
                doLoad();
            }

            @Override
            public void onFailed() {
                // The platform name in the message is looked up from slot.platformCode.
                callback.onFailed(AdPlatform.getPlatformName(slot.platformCode) + " Channel SDK Init failed");
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return callback.isLoaded();
    }

    @Override
    public int getBidType() {
        // Price type 1 marks a fixed-price unit. The subclasses skip bidding reports for it and
        // pass slot.fixedPrice as the eCPM.
        return slot.priceType;
    }

    @Override
    public AdConfig getAdConfig() {
        return slot;
    }

    @Override
    public void bindListener(InterstitialAdListener listener) {
        // Changes who receives later callbacks without reloading; the proxy reads the listener
        // when each posted callback runs.
        callback.setListener(listener);
    }
}
