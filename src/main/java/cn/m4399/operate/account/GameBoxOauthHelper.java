/*
 * Runs login through the game box app. launchGameBox starts it for a result with request code 520,
 * and onActivityResult reads the reply. A successful reply saves the udid, stores the login type
 * and cloud extras, and exchanges the refresh token for a LoginResult through SdkProvider. When
 * that result asks for verification, a verify dialog runs, and refreshInfo repeats the exchange
 * with the captcha, passing back through verifyIfNeeded until no check is needed. Each branch
 * after a 520 reply ends in LoginManager.handleLoginResult followed by finishing the activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.TraceBuilder;
import cn.m4399.operate.account.verify.ParamsBuilder;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.storage.PrefUtil;

class GameBoxOauthHelper {

    /**
     * Reads the authorization result of the game box and logs in with its refresh token.
     *
     * @param activity The host activity.
     * @param intent Response intent from game_box.
     */
    private void handleIntentExtras(final Activity activity, Intent intent) {
        // Both stay empty when their extras are absent, and the refresh call then receives those
        // empty strings.
        String uid = "";
        String extras = "";
        if (intent.hasExtra("uid")) {
            // If reading uid as a string throws or gives null, it is read as a long instead, with 0
            // when the extra is absent.
            try {
                uid = intent.getStringExtra("uid");
                if (uid == null) uid = String.valueOf(intent.getLongExtra("uid", 0L));
            } catch (Exception ignored) {
                uid = String.valueOf(intent.getLongExtra("uid", 0L));
            }
        }
        if (intent.hasExtra("cloud_ext")) {
            extras = intent.getStringExtra("cloud_ext");
        }
        // These values are stored before the token exchange, so the preferences hold them even
        // when the exchange fails. getStringExtra gives null for a missing account_type, and that
        // null is passed on.
        PrefUtil.putString("key_login_type", intent.getStringExtra("account_type"));
        PrefUtil.putString("key_cloud_ext", extras);
        loginByRefreshToken(
                activity, intent.getStringExtra("refresh_token"), uid, extras);
    }

    /**
     * Passes the result to {@link LoginManager} and closes the activity. Login is over.
     *
     * @param activity Where is running.
     * @param result The result, success or failure.
     */
    private void finishLogin(final Activity activity, Result<LoginResult> result) {
        LoginManager.getInstance().handleLoginResult(result);
        activity.finish();
    }

    /**
     * Called only with a successful result, from loginByRefreshToken and from refreshInfo. When
     * verification is needed, a successful dialog leads to another exchange carrying the captcha,
     * and its result comes back here, so repeated checks are handled. A failed dialog ends login
     * with the dialog's result wrapped as a LoginResult.
     */
    private void verifyIfNeeded(
            final Activity activity,
            final Result<LoginResult> result,
            final String token,
            final String uid) {
        final LoginResult data = result.getData();
        if (data.needsVerify()) {
            new VerifyDialogFactory()
                    .showVerifyDialog(
                            activity,
                            data.verifyModel,
                            uid,
                            new ResultCallback<ParamsBuilder>() {
                                @Override
                                public void onResult(Result<ParamsBuilder> verified) {
                                    if (verified.isSuccess())
                                        refreshInfo(activity, token, uid, verified.getData());
                                    else finishLogin(activity, new Result<LoginResult>(verified));
                                }
                            });
        } else {
            finishLogin(activity, result);
        }
    }

    /**
     * Posts the device parameters for this uid, with the captcha as JSON and the same refresh
     * token. A failure goes to onLoginFailed and is reported with stage "refresh", like a failed
     * first exchange.
     */
    private void refreshInfo(
            final Activity activity,
            final String token,
            final String uid,
            final ParamsBuilder params) {
        ParamMap<String, String> data =
                SdkProvider.getInstance()
                        .getDeviceParamsForUid(uid)
                        .with("captcha", params.toJson())
                        .with("refresh_token", token);
        RequestBuilder.post()
                .setUrl("https://m.sdkapi.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(data)
                .sendAs(
                        LoginResult.class,
                        new ResultCallback<LoginResult>() {
                            @Override
                            public void onResult(Result<LoginResult> result) {
                                if (result.isSuccess()) {
                                    verifyIfNeeded(activity, result, token, uid);
                                } else {
                                    onLoginFailed(activity, result);
                                }
                            }
                        });
    }

    /**
     * Performs the first exchange of the game box refresh token, passing the cloud extras along
     * with the uid.
     */
    private void loginByRefreshToken(
            final Activity activity, final String token, final String uid, final String extras) {
        SdkProvider.getInstance()
                .refreshWithToken(
                        token,
                        uid,
                        extras,
                        new ResultCallback<LoginResult>() {
                            @Override
                            public void onResult(Result<LoginResult> result) {
                                if (result.isSuccess()) {
                                    verifyIfNeeded(activity, result, token, uid);
                                } else {
                                    onLoginFailed(activity, result);
                                }
                            }
                        });
    }

    /**
     * Reports the failure with the game box version before handing the result to LoginManager and
     * finishing. Each refresh failure is therefore both reported and ends login.
     */
    private void onLoginFailed(Activity activity, Result<LoginResult> result) {
        new ErrorReporter()
                .action("login.auth.refresh_token")
                .activity(activity)
                .statusCode(result.getCode())
                .errorResponse(result.getMessage())
                .put("game_box_version", AppUtils.getGameCenterVersionName())
                .put("stage", "refresh")
                .report();

        LoginManager.getInstance().handleLoginResult(result);

        activity.finish();
    }

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        AccountHelper.log.info(
                "After GameBox Oauth: requestCode: {0}, resultCode: {1}, Intent: {2}",
                requestCode, resultCode, data == null ? "empty intent" : String.valueOf(data.getExtras()));

        // Replies with other request codes are ignored, and the activity stays open.
        if (requestCode == 520) {
            // RESULT_OK with a null intent does not enter this branch. It falls to the last branch
            // and is reported as a parse failure.
            if (resultCode == Activity.RESULT_OK && data != null) {
                SdkProvider.getInstance().saveUdid(data.getStringExtra("udid"));
                handleIntentExtras(activity, data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Code 18 marks the user leaving the game box without authorizing.
                finishLogin(
                        activity,
                        new Result<LoginResult>(
                                18,
                                false,
                                ResUtils.getStringIdByName("m4399_ope_account_login_user_cancelled"))); // 用户取消
            } else {
                // Any other result is logged with stage "parse" and ends the login as a failure.
                new ErrorReporter()
                        .action("login.auth.refresh_token")
                        .intent(data)
                        .statusCode(resultCode)
                        .put("game_box_version", AppUtils.getGameCenterVersionName())
                        .put("stage", "parse")
                        .report();
                // Ends login with the generic failure code and the start-error message.
                finishLogin(
                        activity,
                        new Result<LoginResult>(
                                Result.FAILURE.getCode(),
                                false,
                                ResUtils.getStringIdByName("m4399_ope_game_box_start_error")));
            }
        }
    }

    /**
     * Builds an intent for the game box package with the given action, carrying the app, game,
     * device, channel and user identifiers plus a trace that names login as the source. It is
     * started from the fragment, so the reply reaches the fragment's onActivityResult with code
     * 520, the value that onActivityResult here checks.
     */
    void launchGameBox(Fragment fragment, String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");

        SdkProvider provider = SdkProvider.getInstance();
        intent.putExtra("client_id", provider.getConfig().appInfo.clientId);
        intent.putExtra("game_id", provider.getConfig().game.gameId);
        intent.putExtra("device_id", provider.getUdid());
        intent.putExtra("game_key", SdkHolder.getInstance().getConfig().getGameKey());
        intent.putExtra("channel", provider.getCanalId());
        intent.putExtra("uid", provider.getUser().uid);
        intent.putExtra(
                "intent_external_trace",
                new TraceBuilder()
                        .add(ResUtils.getString(ResUtils.getStringIdByName("m4399_ope_game_box_from_login")))
                        .build());

        final Activity activity = fragment.getActivity();
        AccountHelper.log.info(
                "Use GameBox Intent, action=[{0}], extra=[{1}]",
                intent.getAction(), intent.getExtras());
        // With a dead activity, nothing is started and only a log line is written, so the caller
        // gets no login result.
        if (Checks.isActivityAlive(activity)) {
            try {
                fragment.startActivityForResult(intent, 520);
                Support.Options options = Support.getOptions();
                // Applies the configured transition animations right after the launch.
                activity.overridePendingTransition(options.launchAnim, options.exitAnim);
            } catch (Exception error) {
                // A launch error, such as the game box not being installed, shows a toast, is
                // logged and is reported with the activity's name. Login is not finished here.
                ActivityUtils.showToastRes(ResUtils.getStringIdByName("m4399_ope_game_box_start_error"));

                error.printStackTrace();
                AccountHelper.log.error("Start game box error", error);

                new ErrorReporter()
                        .action("operate.gamebox.launch_app")
                        .intent(intent)
                        .error(error)
                        .entry(activity.getClass().getSimpleName())
                        .report();
            }
        } else {
            AccountHelper.log.info("Use GameBox Intent, startGameBoxOauth activity invalid");
        }
    }
}
