package cn.m4399.operate;

import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Runs before the start's configuration is asked again: without a network it tells the user and
 * answers a failure.
 */
public class InitPrecheck {
    public static void run(ResultCallback<Void> callback) {
        if (Checks.isNetworkAvailable()) {
            callback.onResult(Result.SUCCESS);
        } else {
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_network_error"));
            callback.onResult(Result.FAILURE);
        }
    }
}
