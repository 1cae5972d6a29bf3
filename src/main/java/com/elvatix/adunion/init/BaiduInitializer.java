/*
 * Starts the Baidu ad SDK for one app id and reports the result to a callback set beforehand with
 * setCallback. init stops early when the SDK class is absent or platformData is null. Otherwise it
 * builds a BDAdConfig from the app name, app id and debug flag and calls init on it. The SDK's
 * listener forwards the first success after any failure, and every failure, to the callback,
 * tracking state in an atomic flag.
 */
package com.elvatix.adunion.init;

import android.content.Context;
import android.util.Log;

import lib.common.kit.util.AppUtils;
import lib.common.kit.util.Log2;
import lib.common.kit.util.SdkClassChecker;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.BDDialogParams;
import com.elvatix.adunion.callback.AdCallback;
import com.elvatix.adunion.config.AdSdkConfig;
import com.elvatix.adunion.core.model.PlatformData;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaiduInitializer implements SdkInitializer {

    private AdCallback callback;
    private AtomicBoolean initialized = new AtomicBoolean(false);

    @Override
    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void init(final Context context, PlatformData platformData) {
        // Neither this return nor the null-data return below calls the callback, so a waiting
        // caller hears nothing in those two cases.
        if (SdkClassChecker.isClassMissing("com.baidu.mobads.sdk.api.BDAdConfig")) {
            Log.i("BaiduInitialize", String.format("can not find the class: %s", "com.baidu.mobads.sdk.api.BDAdConfig"));
            return;
        }
        if (platformData == null) {
            Log2.debug("BaiduInitialize", "platformData = null");
            return;
        }
        Log2.info("BaiduInitialize", "baidu start init.");
        // The outcome comes back later through the init listener set on this builder, not from
        // config.init() itself.
        BDAdConfig config = new BDAdConfig.Builder()
                .setAppName(AppUtils.getAppName(context))
                .setAppsid(platformData.appId)
                .setDialogParams(new BDDialogParams.Builder()
                        .setDlDialogType(0)
                        .setDlDialogAnimStyle(0)
                        .build()
                )
                .setDebug(AdSdkConfig.isDebugMode())
                .setWXAppid("")
                .setBDAdInitListener(new BDAdConfig.BDAdInitListener() {
                    @Override
                    public void success() {
                        // success may be reported more than once; notify only the first time
                        if (initialized.get()) {
                            return;
                        }
                        Log2.error("BaiduInitialize", "");
                        initialized.set(true);
                        if (callback != null) {
                            callback.onLoaded();
                        }
                    }

                    @Override
                    public void fail() {
                        Log2.error("BaiduInitialize", "");
                        // A failure clears the flag, so a later success notifies the callback
                        // again.
                        initialized.set(false);
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                })
                .build(context);
        config.init();
    }
}
