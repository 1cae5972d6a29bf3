/*
 * Gates a follow-up action on the agreement flag in the SDK config. When the flag is set and the
 * activity is alive, ProtocolDialog takes over the callback; otherwise the callback gets a result
 * here.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class ActivityGate {

    public static void checkAndRun(Activity activity, ResultCallback<Void> callback) {
        Result<Void> result;
        if (isAgreed()) {
            if (Checks.isActivityAlive(activity)) {
                // The dialog now owns the callback, so the return skips the onResult call below
                // and the callback fires only once.
                ProtocolDialog.show(activity, callback);
                return;
            } else {
                LoggerFactory.logger.debug("activity not valid");
                result = Result.FAILURE;
            }
        } else {
            // When the flag is clear, no dialog is shown and the caller succeeds at once.
            result = Result.SUCCESS;
        }
        callback.onResult(result);
    }

    public static boolean isAgreed() {
        return SdkProvider.getInstance().getConfig().sdkConfig.agreed;
    }
}
