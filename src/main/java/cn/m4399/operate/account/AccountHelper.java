/*
 * Static entry points for account flows. The three login variants all fetch the login labels
 * first, and differ only in the callback that decides, after any agreement dialog, whether
 * LoginManager runs login, switchAccount or switchUserFlow. The remaining methods forward to
 * LoginManager, SdkProvider or AccountLogout, or show failure feedback for specific codes.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.log.Logger2;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountHelper {
    public static Logger2 log = LoggerFactory.getLogger("Account");

    public static void logout() {
        SdkProvider.getInstance().refreshUser();
    }

    public static void loginWithCallback(Activity activity,
                                         int requestCode,
                                         ResultCallback<UserModel> callback) {
        // The callback shows the agreement dialog when labels exist, then resumes with
        // LoginManager.login.
        LoginManager.getInstance().fetchLoginIndex(
                new LoginAgreementCallback(activity, requestCode, callback));
    }

    public static void loginAndVerify(Activity activity,
                                      final int requestCode,
                                      final ResultCallback<UserModel> callback,
                                      final ResultCallback<Void> verifyCallback) {
        LoginManager.getInstance().fetchLoginIndex(
                new DoubleAgreementCallback(activity, requestCode, callback, verifyCallback));
    }

    public static void showFailDialog(final Activity activity,
                                      int type,
                                      final String message) {
        // Only 606–609 produce any effect; any other type returns silently.
        boolean needClose = type == 606
                || type == 607
                || type == 608
                || type == 609;
        if (needClose) {
            // Posted to the UI thread because it sends a broadcast and shows a toast, and callers
            // may be on another thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowLayoutHelper.sendCloseBroadcasts(activity);
                    AccountHelper.setLoginPending(false);
                    ActivityUtils.showToast(message);
                }
            });
        }
    }

    public static void handleLoginCode(final Activity activity,
                                       int code,
                                       final String message,
                                       JSONArray btnJArr) {
        // Nothing is shown unless the current user is valid.
        if (!SdkProvider.getInstance().isUserValid()) {
            return;
        }

        if (code == 104) {
            // Type 606 triggers the close path with an empty toast message before the exit dialog
            // appears.
            showFailDialog(activity, 606, "");

            // btnJArr must hold an object at index 0; its "name" labels the only button, which
            // exits the app.
            JSONObject buttonInfo = btnJArr.optJSONObject(0);
            final AppDialog dialog = new AppDialog(activity, new AbsDialog.Builder()
                    .setTitle2(message)
                    .setNegativeButton(buttonInfo.optString("name"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppUtils.exitApp(activity);
                                }
                            }));
            dialog.show();
        } else {
            // For example, code 607 closes the user center and toasts message, while code 500 does
            // nothing.
            showFailDialog(activity, code, message);
        }
    }

    public static void refreshUserModel(Activity activity,
                                        UserModel user,
                                        int rsnType,
                                        ResultCallback<UserModel> cb) {
        LoginManager.getInstance().loginWithSavedUser(activity, user, rsnType, cb);
    }

    public static void setLoginPending(boolean login) {
        // The login flag is passed straight through to AccountLogout.logoutAll.
        AccountLogout.logoutAll(login);
    }

    public static void loginWithProtocolPrompt(Activity activity,
                                               int requestCode,
                                               ResultCallback<UserModel> callback) {
        LoginManager.getInstance().fetchLoginIndex(
                new RelogAgreementCallback(activity, requestCode, callback));
    }

    public static void clearLoginState() {
        AccountLogout.logout();
    }
}
