/*
 * Completes a Unicom login on the UI thread. On success it stores the access token in the provider
 * and builds extra params: action=confirm_login when the new-user check is on, plus the config's
 * params. It then signs them with an empty user name and asks the LoginExchanger to log in. On
 * failure it ends the login with the result's code and message.
 */
package cn.m4399.operate.account.onekey.unicom;

import cn.m4399.operate.account.carrier.AccountManager;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.Result;

class ResultTask implements Runnable {
    final CuLoginCallback loginCallback;
    final Result<String> result;

    ResultTask(CuLoginCallback loginCallback, Result<String> result) {
        this.loginCallback = loginCallback;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.isSuccess()) {
            loginCallback.provider.accessToken = result.getData();

            ParamMap<String, String> extraParams = new ParamMap<>();
            if (loginCallback.provider.newUser) {
                extraParams.with("action", "confirm_login");
            }
            // Config params are added after action, so a config key named action replaces
            // confirm_login.
            extraParams.putAll(loginCallback.provider.config.getParams());
            loginCallback.provider.thirdService.requestLogin(loginCallback.provider.sessionId, loginCallback.provider.signParams("", extraParams),
                    loginCallback.callback, loginCallback.itemsCallback);
        } else {
            AccountManager.finishLogin(loginCallback.callback, result.getCode(),
                    result.getMessage());
        }
        // Runs on both paths: the pre-login session is reset and the provider's callback is
        // cleared, so the login page's listener reads null afterwards.
        loginCallback.provider.session.reset();
        loginCallback.provider.loginCallback = null;
    }
}
