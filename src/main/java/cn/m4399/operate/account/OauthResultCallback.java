/*
 * Finishes the quick-login prefetch for a LoginFlowCallback. On success it shows the verifier's
 * quick-login screen, whose two buttons open the primary and secondary URLs. On failure it reports
 * code 26 through LoginManager.handleLoginResult. Either way the loading dialog is dismissed.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.LoginStats;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class OauthResultCallback implements ResultCallback<LoginStats.PrefetchResult> {

    final LoginFlowCallback flowCallback;

    OauthResultCallback(LoginFlowCallback flowCallback) {
        this.flowCallback = flowCallback;
    }

    @Override
    public void onResult(Result<LoginStats.PrefetchResult> r) {
        if (r.isSuccess()) {
            final LoginStats.PrefetchResult data = r.getData();
            flowCallback.verifier.showQuickLogin(flowCallback.activity,
                    flowCallback.newButtonListener(data.primaryUrl), flowCallback.newButtonListener(data.secondaryUrl));
        } else {
            // With no LoginResult data, handleLoginResult clears the session and notifyCallback
            // passes code 26 through unchanged.
            flowCallback.loginManager.handleLoginResult(
                    new Result<>(26, false,
                            r.getMessage()));
        }
        flowCallback.loginManager.dismissDialog(flowCallback.activity, flowCallback.dialog);
    }
}
