/*
 * Handles the label fetch for a plain login. When agreement labels arrive it shows AgreementDialog
 * and lets LoginAgreementConfirmCallback continue; when the fetch reports code 200 without success
 * it logs in directly; any other failure reaches the caller as code 24.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class LoginAgreementCallback implements ResultCallback<LabelIndexResult> {
    final Activity activity;
    final int requestCode;
    /**
     * Raw type; it is passed unchanged to LoginManager.login or completed with a code 24 failure.
     */
    final ResultCallback callback;


    LoginAgreementCallback(Activity activity, int requestCode, ResultCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<LabelIndexResult> result) {
        if (result.isSuccess()) { // label接口拉取成功
            new AgreementDialog(
                    activity, result.getData(), new LoginAgreementConfirmCallback(this)).show();

            // 协议已经展示
        } else if (result.getCode() == 200) { // Server didn't set the agreements.
            // No agreement dialog is shown, so key_need_agree is not touched on this path.
            LoginManager.getInstance().login(activity, requestCode, callback);
            // label接口报错
        } else {
            callback.onResult(new Result<>(24, false, result.getMessage()));
        }
    }
}
