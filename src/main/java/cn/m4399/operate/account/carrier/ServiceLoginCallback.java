/*
 * Continues an activity login once a service is chosen: a failure or a missing bridge goes
 * straight to the caller's listener; otherwise that listener is stored as the manager's pending
 * login listener before the bridge starts authentication with the loaded config, the LoginConfig
 * and both callbacks.
 */
package cn.m4399.operate.account.carrier;

import cn.m4399.operate.AccountBridge;
import cn.m4399.operate.util.Result;

class ServiceLoginCallback implements LoginServiceChooser.ServiceResultListener {
    final LoginFlowCallback loginFlowCallback;
    final Result result;

    ServiceLoginCallback(LoginFlowCallback loginFlowCallback, Result result) {
        this.loginFlowCallback = loginFlowCallback;
        this.result = result;
    }

    @Override
    public void onServiceResult(long errorCode, final String errorMsg, AccountBridge accountBridge) {
        if (errorCode != 0 || accountBridge == null) {
            loginFlowCallback.listener.onLoginFinished(errorCode, errorMsg, null);
            return;
        }

        loginFlowCallback.accountManager.loginListener = loginFlowCallback.listener;
        accountBridge.startAuth(loginFlowCallback.activity, (ClientConfig) result.getData(),
                loginFlowCallback.config, loginFlowCallback.listener, loginFlowCallback.items);
    }
}
