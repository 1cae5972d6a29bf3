/*
 * Continues a user-switch login after the agreement dialog answers: success runs switchUserFlow
 * with the stored values, code 5 exits the app, and any other result reaches the caller as code 24
 * with its message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class RelogAgreementConfirmCallback implements ResultCallback<Void> {
    final RelogAgreementCallback outer;

    RelogAgreementConfirmCallback(RelogAgreementCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            LoginManager.getInstance().switchUserFlow(outer.activity, outer.requestCode, outer.callback);
        } else if (result.getCode() == 5) {
            AppUtils.exitApp(SdkProvider.getInstance().getTopActivity());
        } else {
            // The refusal message from the dialog, a string resource id resolved by Result, is
            // forwarded unchanged.
            outer.callback.onResult(new Result<>(24, false, result.getMessage()));
        }
    }
}
