/*
 * Shows a prompt urging the user to log in, but only when the configuration enables it. The texts
 * come from a server label request, and each text falls back to a local string resource when the
 * request fails. The dialog's only button starts a login with request code 10. The dialog listens
 * to LoginManager as an Observer from construction until dismiss, and closes itself when a user
 * update arrives that is valid or when the configuration allows closing.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogoutNotifier {
    public static void notifyLogout(Activity activity) {
        // When disabled, nothing is requested and no dialog appears.
        if (!SdkProvider.getInstance().getConfig().intercept.hasIntercept) {
            return;
        }

        // The dialog is shown for both outcomes; a failed result only switches every text to its
        // resource fallback.
        requestLabels(new ResultCallback<InterceptLabel>() {
            @Override
            public void onResult(Result<InterceptLabel> result) {
                new InterceptDialog(activity, result).show();
            }
        });
    }

    private static void requestLabels(ResultCallback<InterceptLabel> callback) {
        final HashMap params = SdkProvider.getInstance().getDeviceParams();
        // The map from getDeviceParams is extended with the user state and a fixed label key
        // before it is posted.
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_login_popup");
        RequestBuilder.post()
                .setUrl("https://m.sdk-api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .sendAs(InterceptLabel.class, callback);
    }

    private static void loginFromIntercept(Activity activity) {
        // The result is ignored here. Closing the dialog is driven by the observer path in update,
        // not by this callback.
        AccountHelper.loginWithCallback(activity, 10,
                new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(Result<UserModel> result) {
                    }
                });
    }

    private static class InterceptDialog extends AppDialog implements Observer {

        /**
         * Title, button name and content are each chosen on result.isSuccess(), so on success they
         * come from the server labels and may be empty strings.
         */
        private InterceptDialog(final Activity activity, Result<InterceptLabel> result) {
            super(activity, new AbsDialog.Builder()
                    .setTitle2(result.isSuccess() ? result.getData().title
                            : ResUtils.getString(ResUtils.getStringId(
                            "m4399_ope_account_intercept_dialog_title")))
                    .setNegativeButton(result.isSuccess() ? result.getData().buttonName
                            : ResUtils.getString(ResUtils.getStringId(
                            "m4399_ope_account_intercept_dialog_action")),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without a network connection only a toast appears, and the
                                    // dialog stays open.
                                    if (Checks.isNetworkAvailable()) {
                                        loginFromIntercept(activity);
                                    } else {
                                        ActivityUtils.showToastRes(
                                                ResUtils.getStringId("m4399_network_error_no_connection"));
                                    }
                                }
                            }), result.isSuccess()
                    ? result.getData().content
                    : ResUtils.getString(ResUtils.getStringId(
                    "m4399_ope_account_intercept_dialog_content")));
            // Registered here and removed in dismiss, so the observer stays attached exactly as
            // long as the dialog lives.
            LoginManager.getInstance().addObserver(this);
        }

        @Override
        public void dismiss() {
            // Unregistering comes before super.dismiss, so the observer is removed even if
            // super.dismiss throws; any throwable from it is swallowed.
            LoginManager.getInstance().deleteObserver(this);
            try {
                super.dismiss();
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Ignores non-UserModel notifications. When canClose is set, any user update closes
            // the dialog, even an invalid one.
            if (arg instanceof UserModel && (((UserModel) arg).isValid()
                    || SdkProvider.getInstance().getConfig().intercept.canClose)) {
                dismiss();
            }
        }
    }

    private static class InterceptLabel implements ResponseParser {
        String content;
        String title;
        String buttonName;
        String buttonFunc;

        @Override
        public boolean isSuccess(int status, JSONObject jResult) {
            // Valid only when code equals 200 and "result" is not empty; otherwise parse is not
            // reached.
            return new JsonValidator()
                    .addEquals(200, "code")
                    .addNotEmpty("result")
                    .check(jResult);
        }

        @Override
        public void parse(JSONObject jResult) {
            content = jResult.optString("content");
            title = jResult.optString("title");

            // Only the first button object is read; a missing array or a missing first element
            // leaves buttonName null.
            JSONArray buttons = jResult.optJSONArray("buttons");
            if (buttons != null) {
                JSONObject button = buttons.optJSONObject(0);
                if (button != null) {
                    buttonName = button.optString("name");
                    buttonFunc = button.optString("func");
                }
            }
        }
    }
}
