/*
 * Handles the result of LoginVerifier.checkLoginSwitch during quick login. On success it asks the
 * verifier to prefetch auth, passing an OauthResultCallback that points back to this object. On
 * failure it falls back to validating and opening the web login URLs carried in the LoginResult.
 * The fields bundle the flow's context so that OauthResultCallback can reach the manager,
 * verifier, activity and loading dialog.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class LoginFlowCallback implements ResultCallback<Void> {

    final LoginManager loginManager;
    final LoginVerifier verifier;
    final Activity activity;
    final Dialog dialog;
    final LoginResult result;
    final LoginRequest request;

    LoginFlowCallback(LoginManager loginManager, LoginVerifier verifier, Activity activity,
                      Dialog dialog, LoginResult result, LoginRequest request) {
        this.loginManager = loginManager;
        this.verifier = verifier;
        this.activity = activity;
        this.dialog = dialog;
        this.result = result;
        this.request = request;
    }

    /**
     * Builds a click handler for a quick-login button that opens url in web login; it does nothing
     * if the activity is gone or url is empty.
     */
    final View.OnClickListener newButtonListener(final String url) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Checks.isActivityAlive(activity)) {
                    return;
                }
                if (!TextUtils.isEmpty(url)) {
                    loginManager.openWebLogin(activity, url);
                }
            }
        };
    }

    @Override
    public void onResult(Result<Void> r) {
        if (r.isSuccess()) {
            verifier.prefetchAuth(new OauthResultCallback(this), loginManager.titleResId);
        } else {
            loginManager.validateAndOpenWeb(activity, dialog,
                    result.webMainUrl, result.webBackupUrl, request);
        }
    }
}
