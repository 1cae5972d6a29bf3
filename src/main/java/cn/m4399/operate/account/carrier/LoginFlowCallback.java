/*
 * Carries an activity login's arguments across the asynchronous config load: on success it asks
 * the manager's LoginServiceChooser for a service and passes itself, with the loaded result, to
 * ServiceLoginCallback; on failure it ends the login through finishLogin with the load's code and
 * message.
 */
package cn.m4399.operate.account.carrier;

import android.app.Activity;

import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class LoginFlowCallback implements ResultCallback<ClientConfig> {
    final AccountManager accountManager;
    final LoginCallback listener;
    final Activity activity;
    final LoginConfig config;
    final ItemsCallback items;

    LoginFlowCallback(AccountManager accountManager, LoginCallback listener,
                      Activity activity, LoginConfig config, ItemsCallback items) {
        this.accountManager = accountManager;
        this.listener = listener;
        this.activity = activity;
        this.config = config;
        this.items = items;
    }

    @Override
    public void onResult(Result<ClientConfig> result) {
        if (result.isSuccess()) {
            accountManager.serviceChooser.chooseService(result.getData(),
                    new ServiceLoginCallback(this, result));
        } else {
            AccountManager.finishLogin(listener, result.getCode(), result.getMessage());
        }
    }
}
