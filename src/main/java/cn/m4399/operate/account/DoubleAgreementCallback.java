/*
 * Handles the label fetch for switchAccount, which needs two callbacks: one for the user result
 * and one for verification. It shows AgreementDialog when labels arrive, calls switchAccount
 * directly when the fetch reports code 200 without success, and otherwise reports code 24.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class DoubleAgreementCallback implements ResultCallback<LabelIndexResult> {
    final Activity activity;
    final int requestCode;
    final ResultCallback callback;
    /**
     * Held only to be forwarded to switchAccount; it is never called here, so failures reach only
     * callback.
     */
    final ResultCallback verifyCallback;

    DoubleAgreementCallback(Activity activity,
                            int requestCode,
                            ResultCallback callback,
                            ResultCallback verifyCallback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
        this.verifyCallback = verifyCallback;
    }

    @Override
    public void onResult(Result<LabelIndexResult> result) {
        if (result.isSuccess()) { // label接口拉取成功
            new AgreementDialog(activity, result.getData(),
                    new DoubleAgreementConfirmCallback(this)).show();

            // 协议已经展示
        } else if (result.getCode() == 200) { // Server didn't set the agreements.
            LoginManager.getInstance().switchAccount(
                    activity, requestCode, callback, verifyCallback);
            // label接口报错
        } else {
            // Only the main callback learns of the failure; verifyCallback receives nothing.
            callback.onResult(new Result<>(24, false, result.getMessage()));
        }
    }
}
