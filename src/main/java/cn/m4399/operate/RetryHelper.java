package cn.m4399.operate;

import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Retry from the anti-addiction error dialog: one retry per dialog shown (the dialog closes 800 ms
 * late, so a second tap is dropped), and only with a network.
 */
public final class RetryHelper {
    private static boolean retried;

    public static void onErrorDialog() {
        retried = false;
    }

    public static void beforeRetry(ResultCallback<Void> callback) {
        if (retried) {
            return;
        }
        if (DeviceUtils.isNoNetwork()) {
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_network_error"));
            callback.onResult(Result.FAILURE);
            return;
        }
        retried = true;
        callback.onResult(Result.SUCCESS);
    }
}
