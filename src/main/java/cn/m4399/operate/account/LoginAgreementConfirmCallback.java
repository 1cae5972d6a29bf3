/*
 * Continues a plain login after the agreement dialog answers: success resumes LoginManager.login
 * with the values the outer callback kept, code 5 exits the app, and any other refusal reaches the
 * caller as code 24.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class LoginAgreementConfirmCallback implements ResultCallback<Void> {
    final LoginAgreementCallback outer;

    LoginAgreementConfirmCallback(LoginAgreementCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            LoginManager.getInstance().login(outer.activity, outer.requestCode, outer.callback);
        } else if (result.getCode() == 5) {
            // Code 5 comes only from the "kill_process" action; the top activity is used because
            // the dialog has already been dismissed.
            AppUtils.exitApp(SdkProvider.getInstance().getTopActivity());
        } else {
            outer.callback.onResult(new Result<>(24, false, result.getMessage()));
        }
    }
}
