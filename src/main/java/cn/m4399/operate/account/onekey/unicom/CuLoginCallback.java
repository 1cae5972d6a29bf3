/*
 * Receives the login page's result, logs it and moves to the launching activity's UI thread.
 * There, ResultTask completes the login using the provider, the caller's LoginCallback and the
 * ItemsCallback held here.
 */
package cn.m4399.operate.account.onekey.unicom;

import android.app.Activity;

import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class CuLoginCallback implements ResultCallback<String> {
    final CuLoginProvider provider;
    final Activity activity;
    final cn.m4399.operate.LoginCallback callback;
    final ItemsCallback itemsCallback;

    CuLoginCallback(CuLoginProvider provider, Activity activity,
                    cn.m4399.operate.LoginCallback callback, ItemsCallback itemsCallback) {
        this.provider = provider;
        this.activity = activity;
        this.callback = callback;
        this.itemsCallback = itemsCallback;
    }

    @Override
    public void onResult(Result<String> result) {
        // Only the success flag goes to the error log; the full result, including any access code,
        // goes to the debug log.
        boolean isSuccess = result.isSuccess();
        Logger2.logErrorFormatted("====== 3.3 Login-Cu callback: %s", isSuccess);
        Logger2.logDebugFormatted("****** 3.3 Login-Cu callback: %s", result);

        // Continue on the UI thread
        activity.runOnUiThread(new ResultTask(this, result));
    }
}
