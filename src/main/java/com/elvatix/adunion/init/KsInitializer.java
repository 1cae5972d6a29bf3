/*
 * Starts KsAdSDK and reports the result to a callback set with setCallback. A missing SDK class or
 * null platformData reports failure at once. Otherwise startSdk calls KsAdSDK.init with a config
 * built from the app id, app name, notification and debug flags and a start callback, and init
 * then calls KsAdSDK.start. The start callback forwards success to onLoaded and failure to
 * notifyFailure.
 */
package com.elvatix.adunion.init;

import android.content.Context;
import android.util.Log;

import lib.common.kit.util.AppUtils;
import lib.common.kit.util.Log2;
import lib.common.kit.util.SdkClassChecker;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsInitCallback;
import com.kwad.sdk.api.SdkConfig;
import com.elvatix.adunion.callback.AdCallback;
import com.elvatix.adunion.config.AdSdkConfig;
import com.elvatix.adunion.core.model.PlatformData;

public class KsInitializer implements SdkInitializer {
    private AdCallback callback;

    private void notifyFailure() {
        Log2.debug("KsInitialize", "onFailed");
        if (this.callback != null) {
            this.callback.onFailed();
        }

    }

    @Override
    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void init(Context context, PlatformData platformData) {
        if (SdkClassChecker.isClassMissing("com.kwad.sdk.api.KsAdSDK")) {
            Log.i("KsInitialize", String.format("can not find the class: %s", "com.kwad.sdk.api.KsAdSDK"));
            this.notifyFailure();
        } else if (platformData == null) {
            Log2.debug("KsInitialize", "platformData = null");
            this.notifyFailure();
        } else {
            // KsAdSDK.init runs before KsAdSDK.start, so the config and start callback are in
            // place before the SDK starts.
            this.startSdk(context, platformData);
            KsAdSDK.start();
        }
    }

    /**
     * Expects non-null platformData; init checks this before calling.
     */
    public void startSdk(Context context, final PlatformData platformData) {
        KsAdSDK.init(context, (new SdkConfig.Builder()).appId(platformData.appId).appName(AppUtils.getAppName(context)).showNotification(true).debug(AdSdkConfig.isDebugMode()).setStartCallback(new KsInitCallback() {
            @Override
            public void onSuccess() {
                if (KsInitializer.this.callback != null) {
                    KsInitializer.this.callback.onLoaded();
                }

                Log2.info("KsInitialize", "start success");
            }

            @Override
            public void onFail(int code, String msg) {
                // Only the message is logged; the failure code is not passed to the callback.
                KsInitializer.this.notifyFailure();
                Log2.info("KsInitialize", "start fail msg: " + msg);
            }
        }).build());
    }
}
