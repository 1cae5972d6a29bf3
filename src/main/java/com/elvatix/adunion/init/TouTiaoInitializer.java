/*
 * Starts TTAdSdk for one app id and reports the result to a callback set with setCallback. init
 * fails the callback at once if the SDK class is missing or platformData is null. Otherwise it
 * asks AdPermissionHelper for permissions, and startSdk initializes the SDK with the config from
 * buildConfig and starts it. The start outcome goes to notifySuccess or notifyFailure.
 */
package com.elvatix.adunion.init;

import android.content.Context;
import android.util.Log;

import lib.common.kit.util.AppUtils;
import lib.common.kit.util.Log2;
import lib.common.kit.util.SdkClassChecker;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.elvatix.adunion.callback.AdCallback;
import com.elvatix.adunion.permission.AdPermissionHelper;
import com.elvatix.adunion.config.AdSdkConfig;
import com.elvatix.adunion.core.model.PlatformData;

public class TouTiaoInitializer implements SdkInitializer {

    private AdCallback callback;

    private void notifySuccess() {
        if (callback != null) {
            callback.onLoaded();
        }
    }

    private void notifyFailure() {
        if (callback != null) {
            callback.onFailed();
        }
    }

    private void startSdk(Context context, String appId) {
        // init comes before start so the SDK has its config when it starts.
        TTAdSdk.init(context, buildConfig(context, appId));
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                notifySuccess();
            }

            @Override
            public void fail(int code, String msg) {
                // The failure code and message are logged here only; the callback gets onFailed
                // without them.
                Log2.debug("TouTiaoInitialize", "code = " + code + " - message = " + msg);
                notifyFailure();
            }
        });
    }

    /**
     * Carries the app id, app name and debug flag, and turns on notifications and multi-process
     * support.
     */
    private TTAdConfig buildConfig(Context context, String appId) {
        return new TTAdConfig.Builder()
                .appId(appId)
                .appName(AppUtils.getAppName(context))
                .titleBarTheme(1)
                .allowShowNotify(true)
                .debug(AdSdkConfig.isDebugMode())
                .directDownloadNetworkType(4)
                .supportMultiProcess(true)
                .build();
    }

    @Override
    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void init(Context context, PlatformData platformData) {
        if (SdkClassChecker.isClassMissing("com.bytedance.sdk.openadsdk.TTAdSdk")) {
            Log.i("TouTiaoInitialize", String.format("can not find the class: %s", "com.bytedance.sdk.openadsdk.TTAdSdk"));
            notifyFailure();
            return;
        }
        if (platformData == null) {
            Log2.debug("TouTiaoInitialize", "platformData = null");
            notifyFailure();
            return;
        }
        // Permissions are requested before the SDK is started.
        AdPermissionHelper.getInstance().requestPermission(context);
        Log2.debug("TouTiaoInitialize", platformData.appId);
        startSdk(context, platformData.appId);
    }
}
