/*
 * Handles the label fetch before a user-switch login. It shows AgreementDialog when labels arrive,
 * calls switchUserFlow directly when the fetch reports code 200 without success, and otherwise
 * reports code 24 to the caller. It keeps its activity, request code and callback in fields so the
 * confirm callback can reuse them.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class RelogAgreementCallback implements ResultCallback<LabelIndexResult> {
    final Activity activity;
    final int requestCode;
    final ResultCallback callback;

    RelogAgreementCallback(Activity activity, int requestCode, ResultCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<LabelIndexResult> result) {
        if (result.isSuccess()) { // label接口拉取成功
            new AgreementDialog(
                    activity, result.getData(), new RelogAgreementConfirmCallback(this)).show();

            // 协议已经展示
        } else if (result.getCode() == 200) { // Server didn't set the agreements.
            // The same code-200 meaning as in LoginAgreementCallback, but this continues with
            // switchUserFlow instead of login.
            LoginManager.getInstance().switchUserFlow(activity, requestCode, callback);
            // label接口报错
        } else {
            callback.onResult(new Result<>(24, false, result.getMessage()));
        }
    }
}
