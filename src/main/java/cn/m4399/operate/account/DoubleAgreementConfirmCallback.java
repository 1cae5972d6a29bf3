/*
 * Continues switchAccount after the agreement dialog answers: success passes both stored callbacks
 * to LoginManager, code 5 exits the app, and any other result reaches the main callback as code
 * 24.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class DoubleAgreementConfirmCallback implements ResultCallback<Void> {
    final DoubleAgreementCallback outer;

    DoubleAgreementConfirmCallback(DoubleAgreementCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            LoginManager.getInstance().switchAccount(outer.activity, outer.requestCode,
                    outer.callback, outer.verifyCallback);
        } else if (result.getCode() == 5) {
            AppUtils.exitApp(SdkProvider.getInstance().getTopActivity());
        } else {
            // As with the fetch failure, verifyCallback is not told of the refusal.
            outer.callback.onResult(new Result<>(24, false, result.getMessage()));
        }
    }
}
