/*
 * Starts the GDT SDK for one app id and reports success or failure to a callback set with
 * setCallback. The early exits for a missing SDK class or null platformData report failure right
 * away. Otherwise the SDK is initialized without starting and then started, and the start listener
 * picks notifySuccess or notifyFailure.
 */
package com.elvatix.adunion.init;

import android.content.Context;
import android.util.Log;

import lib.common.kit.util.Log2;
import lib.common.kit.util.SdkClassChecker;

import com.elvatix.adunion.callback.AdCallback;
import com.elvatix.adunion.core.model.PlatformData;
import com.qq.e.comm.managers.GDTAdSdk;

public class GdtInitializer implements SdkInitializer {

    private static final String TAG = "";

    private AdCallback callback;

    private void notifySuccess() {
        if (callback != null) {
            callback.onLoaded();
        }
    }

    private void notifyFailure() {
        Log2.debug(TAG, "onFailed");
        if (callback != null) {
            callback.onFailed();
        }
    }

    @Override
    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void init(Context context, PlatformData platformData) {
        if (SdkClassChecker.isClassMissing("")) {
            Log.i(TAG, String.format("can not find the class: %s", ""));
            notifyFailure();
            return;
        }
        if (platformData == null) {
            Log2.debug(TAG, "platformData = null");
            notifyFailure();
            return;
        }
        Log2.debug(TAG, platformData.appId);
        // The application context is passed, so the SDK does not keep a reference to the caller's
        // activity.
        GDTAdSdk.initWithoutStart(context.getApplicationContext(), platformData.appId);
        // The result reaches the callback through this listener rather than as a return value of
        // init.
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                notifySuccess();
            }

            @Override
            public void onStartFailed(Exception e) {
                notifyFailure();
            }
        });
    }
}
