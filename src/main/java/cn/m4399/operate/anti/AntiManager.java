/*
 * Runs the anti-addiction heartbeat: each request sends the user, game key and play duration, then
 * turns the reply into a PopupConfig result and tells the host view which popups to show. Control
 * goes from requestHeartbeat to HeartbeatCallback, then to scheduleRetry while offline, else to
 * verifySignedResult or handleUnsigned, then to handleSuccess or handleFailure, and finally to
 * processResponse and onRequestDone. The manager keeps per-user state across requests: the server
 * token, the poll interval, the current uid, retry and failure counters, and whether a blocking
 * popup is up. A failure during login, or one that brings the failure count to the configured
 * limit, can raise a configurable error dialog whose buttons retry, close it or exit.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.AntiBypass;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.RetryHelper;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.account.ResultChecker;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.Md5Utils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Drives one AntiAddictionView host, calling it for every UI step; the package-private flags below
 * are visible to other classes in this package.
 */
public class AntiManager {

    // Set while a blocking popup is shown; the action popup then waits for completeWithParams
    boolean popupShown;

    /**
     * Set by the error dialog's show listener and cleared when onRequestDone dismisses that
     * dialog.
     */
    boolean dialogShowing;

    // Set when a countdown has run out; cleared with the anti UI
    boolean dataHandled;

    /**
     * Code from the latest reply handled by handleSuccess; it is 3 when the reply JSON carries no
     * code.
     */
    int lastCode;

    /**
     * Starts at the game's defaultInterval, or 75 when game params are absent; processResponse
     * replaces it with any positive value that differs from it.
     */
    int interval;
    /**
     * Consecutive no-network retries; reset to 0 whenever scheduleRetry finds a network, finds
     * retries disabled or finds the check bypassed.
     */
    private int networkRetryCount;
    /**
     * Failed requests counted toward antiAddiction.retryLimit; never raised past that limit and
     * reset by any success code (100, 200 to 203).
     */
    private int failureCount;
    private final AntiAddictionView host;
    /**
     * Empty means no token; cleared by reset, by a uid change and by code 402.
     */
    private String token;
    private UserModel user;
    /**
     * Kept so that retries re-send the request with the same token choice.
     */
    boolean useToken;
    /**
     * Class name of the most recently paused activity; onActivityStarted compares it to spot a
     * return to the same activity.
     */
    private String pausedActivity;
    /**
     * Action popup held back while another popup is up; completeWithParams shows it.
     */
    private NoticeInfo pendingActionPopup;
    /**
     * Event name used when the error dialog reports; null means the dialog sends no report.
     */
    private String errorEvent;
    private String signDescription;
    /**
     * Lets the code 202 popups show only once until reset.
     */
    private boolean offlinePopupShown;
    /**
     * -1 means no user has been seen yet; checkUidChanged replaces it.
     */
    private long uid;
    private DelayedDismissDialog errorDialog;
    /**
     * Registered at most once; set back to null when the top activity's class is destroyed, so a
     * later request registers a new one.
     */
    private ActivityLifecycleAdapter lifecycleCallbacks;

    /**
     * Error dialog whose dismiss takes effect 800 ms later, posted on a Handler bound to the
     * looper of the thread that calls dismiss.
     */
    private static class DelayedDismissDialog extends AppDialog {
        public DelayedDismissDialog(final Activity activity, AbsDialog.Builder builder, CharSequence message) {
            super(activity, builder, message);
        }

        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DelayedDismissDialog.super.dismiss();
                }
            }, 800L);
        }
    }

    /**
     * Routes a raw heartbeat reply: it retries while offline, checks the signature when the body
     * has a sign, and otherwise takes the unsigned path; a null reply or a body that is not JSON
     * counts as a failure.
     */
    class HeartbeatCallback implements ResultCallback<Response> {

        private boolean processFirst;
        private final ResultCallback<PopupConfig> callback;
        private final Boolean isLogin;

        @Override
        public void onResult(Result<Response> result) {

            // A true return means scheduleRetry has already queued a retry or reported the
            // failure, so this reply is dropped.
            if (AntiManager.this.scheduleRetry(processFirst, callback)) {
                return;
            }
            Response response = result.getData();
            if (response != null) {
                JSONObject joInfo = response.toJson();
                if (joInfo != null) {
                    String sign = joInfo.optString("sign");
                    if (TextUtils.isEmpty(sign)) {
                        AntiManager.this.handleUnsigned(joInfo, isLogin, processFirst, result, callback);
                    } else {
                        AntiManager.this.verifySignedResult(response, joInfo, isLogin, processFirst, sign, result, callback);
                    }
                } else {
                    // Both failure branches tag the report with the same event.
                    AntiManager.this.errorEvent = "fcm.error.retry.times";
                    AntiManager.this.handleFailure(isLogin, processFirst, ResUtils.getStringId("m4399_ope_anti_result_failure"), callback);
                }
            } else {
                AntiManager.this.errorEvent = "fcm.error.retry.times";
                AntiManager.this.handleFailure(isLogin, processFirst, ResUtils.getStringId("m4399_ope_anti_result_failure"), callback);
            }

        }

        HeartbeatCallback(boolean processFirst, ResultCallback<PopupConfig> callback, Boolean isLogin) {
            this.processFirst = processFirst;
            this.callback = callback;
            this.isLogin = isLogin;
        }
    }

    /**
     * Token and pausedActivity start empty, not null, so the later isEmpty and equals calls need
     * no null check.
     */
    AntiManager(AntiAddictionView host) {
        this.interval = getConfigProvider().getConfig().gameParams == null ? 75 : getConfigProvider().getConfig().gameParams.defaultInterval;
        this.token = "";
        this.uid = -1L;
        this.pausedActivity = "";
        this.host = host;
    }

    /**
     * Closes any open error dialog first. Codes 100 and 200 to 203 count as success and clear the
     * failure counter; any other code goes to checkFailureDialog. Example: with retryLimit 3,
     * three failures in a row with code 3 move the count 1, 2, 3, and the third shows the dialog.
     */
    private void onRequestDone(boolean isLogin, boolean processFirst, int code, ResultCallback<PopupConfig> callback) {
        DelayedDismissDialog dialog = this.errorDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.dialogShowing = false;
        }
        if (code == 100 || code == 200 || code == 201 || code == 202 || code == 203) {
            this.failureCount = 0;
        } else {
            checkFailureDialog(isLogin, processFirst, callback);
        }
    }

    private void finishCheck() {
        this.host.onCheckFinished();
    }

    private SdkProvider getConfigProvider() {
        return SdkProvider.getInstance();
    }

    /**
     * Sends a stored duration using the current token; any reply resets the stored count for this
     * uid to 0. Nothing is sent when game config is missing.
     */
    private void sendHeartbeat(int duration) {
        OperateConfig gameConfig = SdkHolder.getInstance().getConfig();
        if (gameConfig != null) {
            RequestBuilder.get().setUrl("https://apps.sdk.example/online/heartbeat").addParam("token", this.token).addParam("gid", gameConfig.getGameKey()).addParam("uid", this.user.uid).addParam("duration", "" + duration).addParam("version", "2").addParam("sdk_version", SdkProvider.getSdkVersion()).addParam("ptid", getConfigProvider().getConfig().gameParams.ptid).addParam("access_token", this.user.accessToken).sendAs(PopupConfig.class, new ResultCallback<PopupConfig>() {

                public void onResult(Result<PopupConfig> result) {
                    AntiPrefs.putCount(AntiManager.this.getUid(), 0);
                }
            });
        }
    }

    /**
     * Two modes. In the first branch (no primary popup at all, or no action popup, or a token is
     * held) every popup present is shown, and the action popup is either queued behind a shown
     * popup or shown at once. The else branch runs only with no token and both a primary popup and
     * an action popup: just the first of popup, text, web, widget and image is shown, and the
     * action popup waits.
     */
    private void showPopups(PopupConfig config) {
        if ((config.popup == null && config.textPopup == null && config.webPopup == null && config.imagePopup == null && config.widget == null) || config.actionPopup == null || !this.token.isEmpty()) {
            if (config.popup != null) {
                this.popupShown = true;
                this.host.showPopup(config.popup, config.otherPopups);
            }
            if (config.textPopup != null) {
                this.popupShown = true;
                this.host.showTextPopup(config.textPopup, config.otherPopups);
            }
            if (config.webPopup != null) {
                this.popupShown = true;
                this.host.showWebPopup(config.webPopup, config.otherPopups);
            }
            if (config.widget != null) {
                this.popupShown = true;
                this.host.showWidget(config.widget, config.otherPopups);
            }
            // The second widget does not set popupShown, so on its own it does not hold back the
            // action popup.
            if (config.widgetSecond != null) {
                this.host.showSecondWidget(config.widgetSecond, config.otherPopups);
            }
            // An image popup leaves the check open; finishCheck runs only when there is none.
            if (config.imagePopup != null) {
                this.host.showImagePopup(config.imagePopup, config.otherPopups);
            } else {
                finishCheck();
            }
            // popupShown may still be true from an earlier popup that was never completed, and
            // that also queues the action popup.
            if (this.popupShown) {
                this.pendingActionPopup = config.actionPopup;
            } else if (config.actionPopup != null) {
                this.host.showActionPopup(config.actionPopup, config.otherPopups);
            }
        } else {
            // Only the first available popup is shown; the action popup is kept for later
            this.pendingActionPopup = config.actionPopup;
            if (config.popup != null) {
                this.popupShown = true;
                this.host.showPopup(config.popup, config.otherPopups);
            } else if (config.textPopup != null) {
                this.popupShown = true;
                this.host.showTextPopup(config.textPopup, config.otherPopups);
            } else if (config.webPopup != null) {
                this.popupShown = true;
                this.host.showWebPopup(config.webPopup, config.otherPopups);
            } else if (config.widget != null) {
                this.popupShown = true;
                this.host.showWidget(config.widget, config.otherPopups);
            } else {
                // Reached only with an image popup, since the else branch needs at least one
                // primary popup and the other four were checked.
                this.host.showImagePopup(config.imagePopup, config.otherPopups);
            }
            if (config.imagePopup == null) {
                finishCheck();
            }
        }
    }

    /**
     * Single path for every heartbeat request, synchronized on this manager. Missing game config
     * fails at once with the config error event. Otherwise it registers lifecycle callbacks if
     * none are registered, tells the host a request started, stores the user and useToken for
     * later retries, and sends asynchronously to HeartbeatCallback.
     */
    private synchronized void requestHeartbeat(UserModel accountUser, boolean useToken, boolean processFirst, boolean isLogin, ResultCallback<PopupConfig> callback) {
        OperateConfig gameConfig = SdkHolder.getInstance().getConfig();
        if (gameConfig == null) {
            this.errorEvent = "fcm.error.config";
            handleFailure(isLogin, processFirst, ResUtils.getStringId("m4399_ope_request_error"), callback);
            return;
        }
        registerLifecycle(callback);
        this.host.onRequestStart(processFirst);
        this.user = accountUser;
        this.useToken = useToken;
        // The stored token is sent only when useToken is true; otherwise the token parameter is
        // empty.
        RequestBuilder.get().setUrl("https://apps.sdk.example/online/heartbeat").addParam("token", useToken ? this.token : "").addParam("gid", gameConfig.getGameKey()).addParam("uid", accountUser.uid).addParam("duration", "" + this.host.getDuration()).addParam("version", "2").addParam("sdk_version", SdkProvider.getSdkVersion()).addParam("ptid", getConfigProvider().getConfig().gameParams.ptid).addParam("rich_text_tip", "1").addParam("device_model", SdkProvider.getInstance().getDeviceModel()).addParam("access_token", accountUser.accessToken).sendAsync(new HeartbeatCallback(processFirst, callback, isLogin));
    }

    /**
     * The anonymous listener captures the callback from the request that created it; later
     * requests reuse that listener until it is cleared.
     */
    private void registerLifecycle(final ResultCallback<PopupConfig> callback) {
        if (this.lifecycleCallbacks == null) {
            this.lifecycleCallbacks = new ActivityLifecycleAdapter() {

                public void onActivityDestroyed(Activity activity) {
                    super.onActivityDestroyed(activity);
                    // Unregisters only when the destroyed activity has the same class as the
                    // current top activity.
                    if (activity.getClass().getName().equals(AntiManager.this.getConfigProvider().getTopActivity().getClass().getName())) {
                        activity.getApplication().unregisterActivityLifecycleCallbacks(AntiManager.this.lifecycleCallbacks);
                        AntiManager.this.lifecycleCallbacks = null;
                    }
                }

                public void onActivityPaused(Activity activity) {
                    super.onActivityPaused(activity);
                    AntiManager.this.pausedActivity = activity.getClass().getName();
                }

                // Re-check when the game activity comes back to the front
                public void onActivityStarted(Activity activity) {
                    super.onActivityStarted(activity);
                    String name = activity.getClass().getName();
                    // Re-requests with the token, as a login request, only when the started
                    // activity is the top activity's class, was the last one paused, and the
                    // provider's user is valid.
                    if (name.equals(AntiManager.this.getConfigProvider().getTopActivity().getClass().getName()) && name.equals(AntiManager.this.pausedActivity) && AntiManager.this.getConfigProvider().getUser().isValid()) {
                        AntiManager manager = AntiManager.this;
                        manager.request(manager.getConfigProvider().getUser(), true, true, callback);
                    }
                }
            };
            getConfigProvider().getTopActivity().getApplication().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        }
    }

    /**
     * Applies a parsed reply: it adopts the token, replays any stored duration, updates the
     * interval, acts on the code, and then resets the stored count for this uid.
     */
    private void processResponse(Result<PopupConfig> result) {
        PopupConfig config = result.getData();
        if (!(config == null || TextUtils.isEmpty(config.token))) {
            int storedCount = AntiPrefs.getStoredCount(getUid());
            // The stored duration is replayed only when no token was held before. The token is set
            // first so that sendHeartbeat carries it. Example: a stored count of 120 and no token
            // yet sends a heartbeat with duration 120 under the new token.
            if (TextUtils.isEmpty(this.token) && storedCount > 0) {
                this.token = config.token;
                sendHeartbeat(storedCount);
            }
            this.token = config.token;
        }
        // Ignores zero, negative and unchanged intervals; the host is told before the field takes
        // the new value.
        if (!(config == null || config.interval <= 0 || config.interval == this.interval)) {
            AntiAddictionManager.log.info("interval update ={0}", Integer.valueOf(this.interval));
            this.host.onIntervalChanged();
            this.interval = config.interval;
        }
        switch (result.getCode()) {
            case 100:
                finishCheck();
                getConfigProvider().getAntiAddictionManager().markPassed();
                break;
            // Shows a dialog whose only button quits the app, and stops the anti-addiction
            // manager.
            case 401:
                AppDialog dialog = new AppDialog(getConfigProvider().getTopActivity(), new AbsDialog.Builder().setTitleRes(ResUtils.getStringId("m4399_ope_warning")).setSingleButtonRes(ResUtils.getStringId("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int which) {
                        AppUtils.exitApp(AntiManager.this.getConfigProvider().getTopActivity());
                    }
                }), ResUtils.getStringId("m4399_ope_anti_params_error"));
                dialog.show();
                getConfigProvider().getAntiAddictionManager().stop();
                break;
            case 402:
                // Clearing the token makes the next request send an empty token even when useToken
                // is true.
                this.token = "";
                break;
            case 200:
                finishCheck();
                break;
            case 201:
                // Without a config, 201 and 203 return here and skip the count reset at the end,
                // while 202 breaks and still reaches it.
                if (config == null) {
                    finishCheck();
                    return;
                }
                showPopups(config);
                break;
            case 202:
                if (config == null) {
                    finishCheck();
                    break;
                }
                // A mandatory popup skips the offline popup and showPopups: it is shown directly
                // and the check finishes.
                if (config.popup != null && config.popup.must) {
                    this.host.prepareForcedPopup();
                    this.host.showPopup(config.popup, config.otherPopups);
                    this.popupShown = true;
                    finishCheck();
                    break;
                }
                // The offline popup needs both offlinePopup and countdown; showPopups still runs
                // without them.
                if (!this.offlinePopupShown) {
                    if (config.offlinePopup != null && config.countdown != null) {
                        this.host.showOfflinePopup(config.offlinePopup, config.otherPopups, config.countdown, config.timeRemaining);
                    }
                    showPopups(config);
                    this.offlinePopupShown = true;
                }
                break;
            case 203:
                if (config == null) {
                    finishCheck();
                    return;
                }
                // Popups are shown first, then the host is told play is restricted.
                showPopups(config);
                this.host.onRestricted();
                break;
            default:
                break;
        }
        AntiPrefs.putCount(getUid(), 0);
    }

    /**
     * Rebuilds the signed text from the raw body: it strips CR, LF and tab characters, cuts the
     * sign member out, appends the game secret, and compares the MD5 of that text with the sign.
     */
    private void verifySignedResult(Response response, JSONObject json, boolean isLogin, boolean processFirst, String sign, Result<Response> result, ResultCallback<PopupConfig> callback) {
        String signPart;
        String body = response.getText().replace("\r", "").replaceAll("\n", "").replaceAll("\t", "");
        // Cut the sign field out of the raw body; the rest plus the secret must hash to the sign
        if (body.startsWith("{\"sign")) {
            // With sign as the first member, the cut runs from just after the opening brace
            // through the first comma, so {"sign":"x","code":100} becomes {"code":100}.
            signPart = body.substring(1, body.indexOf(",") + 1);
        } else {
            // Otherwise the cut runs from the comma before "sign" to the quote that closes the
            // sign value, so {"code":100,"sign":"x"} becomes {"code":100}.
            signPart = body.substring(body.indexOf(",\"sign"), body.indexOf(sign + "\"") + (sign + "\"").length());
        }
        String expected = Md5Utils.md5String(body.replace(signPart, "") + getConfigProvider().getConfig().gameParams.secret);
        if (sign.equals(expected)) {
            handleSuccess(result.isSuccess(), processFirst, json, callback);
            return;
        }
        this.errorEvent = "fcm.error.sign";
        // Holds the received sign and the text that was hashed; showAntiDialog adds this to the
        // sign error report.
        this.signDescription = "sign is:" + sign + ";signJson is:" + body.replace(signPart, "");
        handleFailure(isLogin, processFirst, ResUtils.getStringId("m4399_ope_anti_result_failure"), callback);
    }

    /**
     * An unsigned reply is accepted unless the game params say a signature is required.
     */
    private void handleUnsigned(JSONObject json, boolean isLogin, boolean processFirst, Result<Response> result, ResultCallback<PopupConfig> callback) {
        if (getConfigProvider().getConfig().gameParams.signRequired) {
            this.errorEvent = "fcm.error.sign";
            this.signDescription = "sign is empty";
            handleFailure(isLogin, processFirst, ResUtils.getStringId("m4399_ope_anti_result_failure"), callback);
            return;
        }
        handleSuccess(result.isSuccess(), processFirst, json, callback);
    }

    /**
     * Asks AntiBypass first; enabled ^ true is the negation of enabled. If the answer is true, the
     * caller gets a 200 success with an empty PopupConfig and no dialog. Otherwise a failure
     * result with code 3 and the given message goes out: first-process requests run onRequestDone
     * before the callback, others run it after.
     */
    private void handleFailure(final boolean isLogin, final boolean processFirst, final int messageId, final ResultCallback<PopupConfig> callback) {
        AntiBypass.resolve(getConfigProvider().getConfig().antiAddiction.enabled ^ true, new ResultCallback<Boolean>() {

            public void onResult(Result<Boolean> result) {
                if (result.getData().booleanValue()) {
                    if (callback != null) {
                        callback.onResult(new Result<>(200, true, "success", new PopupConfig()));
                        return;
                    }
                    return;
                }
                Result<PopupConfig> failure = new Result<>(3, false, messageId);
                if (processFirst) {
                    AntiManager.this.onRequestDone(isLogin, true, failure.getCode(), callback);
                    if (callback != null) {
                        callback.onResult(failure);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onResult(failure);
                }
                AntiManager.this.onRequestDone(isLogin, false, failure.getCode(), callback);
            }
        });
    }

    /**
     * Does nothing while the host blocks dialogs; with anti-addiction disabled it only calls
     * ResultChecker.check. Otherwise it counts the failure up to retryLimit and shows the dialog
     * on a login request or once the count equals the limit.
     */
    private void checkFailureDialog(boolean isLogin, boolean processFirst, ResultCallback<PopupConfig> callback) {
        if (this.host.isDialogBlocked()) {
            return;
        }
        if (!getConfigProvider().getConfig().antiAddiction.enabled) {
            ResultChecker.check();
            return;
        }
        AppConfig2.AntiConfig antiAddictionConfig = getConfigProvider().getConfig().antiAddiction;
        int count = this.failureCount;
        if (count < getConfigProvider().getConfig().antiAddiction.retryLimit) {
            this.failureCount = count + 1;
        }
        if (isLogin || this.failureCount == antiAddictionConfig.retryLimit) {
            String leftLabel = null;
            String leftAction = null;
            String rightLabel = null;
            String rightAction = null;
            // Two or more buttons fill left and right; one fills only left; a null array gives a
            // dialog with no button labels or actions; an empty array shows no dialog.
            if (antiAddictionConfig.buttons != null && antiAddictionConfig.buttons.length > 1) {
                AppConfig2.AntiConfig.DialogButton firstButton = antiAddictionConfig.buttons[0];
                AppConfig2.AntiConfig.DialogButton secondButton = antiAddictionConfig.buttons[1];
                if (firstButton != null) {
                    leftLabel = firstButton.label;
                    leftAction = firstButton.action;
                }
                if (secondButton != null) {
                    rightLabel = secondButton.label;
                    rightAction = secondButton.action;
                }
            } else if (antiAddictionConfig.buttons != null && antiAddictionConfig.buttons.length > 0) {
                AppConfig2.AntiConfig.DialogButton onlyButton = antiAddictionConfig.buttons[0];
                if (onlyButton != null) {
                    leftLabel = onlyButton.label;
                    leftAction = onlyButton.action;
                }
            } else if (antiAddictionConfig.buttons == null) {
                rightAction = null;
                rightLabel = null;
            } else {
                return;
            }
            showAntiDialog(isLogin, processFirst, leftLabel, rightLabel, leftAction, rightAction, callback);
        }
    }

    /**
     * Maps a configured button action. "retry" re-sends the stored request once RetryHelper
     * reports success, and the dialog stays until onRequestDone dismisses it. "exit_popup"
     * dismisses it after the 800 ms delay. "kill_process" stops the manager and exits. Other
     * actions do nothing.
     */
    private void onDialogAction(final boolean isLogin, final boolean processFirst, String action, DialogInterface dialogInterface, final ResultCallback<PopupConfig> callback) {
        switch (action) {
            case "retry":
                RetryHelper.beforeRetry(new ResultCallback<Void>() {

                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            AntiManager manager = AntiManager.this;
                            // The retry reuses the stored user and useToken with the original
                            // processFirst and isLogin flags.
                            manager.requestHeartbeat(manager.user, AntiManager.this.useToken, processFirst, isLogin, callback);
                        }
                    }
                });
                break;
            case "exit_popup":
                dialogInterface.dismiss();
                break;
            case "kill_process":
                getConfigProvider().getAntiAddictionManager().stop();
                AppUtils.exitApp(getConfigProvider().getTopActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Builds the error dialog from the anti config's title and message and shows it. It then
     * reports errorEvent if one is set: a login failure is reported under the login event, but the
     * sign description is still attached when the underlying event is the sign error.
     */
    private void showAntiDialog(final boolean isLogin, final boolean processFirst, String leftLabel, String rightLabel, final String leftAction, final String rightAction, final ResultCallback<PopupConfig> callback) {
        if (!this.host.isDialogBlocked()) {
            AppConfig2.AntiConfig antiAddictionConfig = getConfigProvider().getConfig().antiAddiction;
            RetryHelper.onErrorDialog();
            this.errorDialog = new DelayedDismissDialog(getConfigProvider().getTopActivity(), new AbsDialog.Builder().setTitle(antiAddictionConfig.title).setLeftButton(leftLabel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int which) {
                    AntiManager.this.onDialogAction(isLogin, processFirst, leftAction, dialogInterface, callback);
                }
            }).setRightButton(rightLabel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int which) {
                    AntiManager.this.onDialogAction(isLogin, processFirst, rightAction, dialogInterface, callback);
                }
            }), antiAddictionConfig.message);
            this.errorDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                public void onShow(DialogInterface dialogInterface) {
                    AntiManager.this.dialogShowing = true;
                }
            });
            this.errorDialog.show();
            ErrorReporter recorder = new ErrorReporter();
            if (this.errorEvent != null) {
                String event = this.errorEvent;
                if (isLogin) {
                    event = "fcm.error.login";
                }
                recorder.action(event);
                if (this.errorEvent.equals("fcm.error.sign")) {
                    recorder.put("signDescription", this.signDescription);
                }
                recorder.report();
            }
        }
    }

    /**
     * Reads code (3 if absent), message ("success" if absent) and the result object. With no
     * result object the reply becomes a failure carrying the server code, or a 200 success if
     * AntiBypass says to skip; neither processResponse nor onRequestDone runs then. With a result
     * object the parsed PopupConfig is applied: before the callback for first-process requests,
     * after it for others.
     */
    private void handleSuccess(boolean success, boolean processFirst, final JSONObject json, ResultCallback<PopupConfig> callback) {
        final PopupConfig config = new PopupConfig();
        JSONObject resultJson = json.optJSONObject("result");
        final String message = json.optString("message", "success");
        final int code = json.optInt("code", 3);
        final ResultCallback<PopupConfig> target = callback;
        this.lastCode = code;
        if (resultJson == null) {
            AntiBypass.resolve(getConfigProvider().getConfig().antiAddiction.enabled ^ true, new ResultCallback<Boolean>() {

                public void onResult(Result<Boolean> result) {
                    Result<PopupConfig> outcome;
                    if (result.getData().booleanValue()) {
                        outcome = new Result<>(200, true, message, config);
                    } else {
                        outcome = new Result<>(code, false, message);
                    }
                    if (target != null) {
                        target.onResult(outcome);
                    }
                }
            });
            return;
        }
        config.parse(resultJson);
        // Carries the network-level success flag with the server's code and message, and the
        // parsed config as data.
        Result<PopupConfig> outcome = new Result<>(new Result<>(code, success, message), config);
        if (processFirst) {
            processResponse(outcome);
            // isLogin is passed as false, so a non-success code here shows the dialog only when
            // the failure count reaches the limit.
            onRequestDone(false, true, code, target);
            if (target != null) {
                target.onResult(outcome);
                return;
            }
            return;
        }
        if (target != null) {
            target.onResult(outcome);
        }
        processResponse(outcome);
        onRequestDone(false, false, code, target);
    }

    private boolean scheduleRetry(final boolean processFirst, final ResultCallback<PopupConfig> callback) {
        // Returns false, resetting the counter, when the network is up, maxRetry is 0 or less, or
        // the check is bypassed.
        if (!DeviceUtils.isNoNetwork() || getConfigProvider().getConfig().gameParams.maxRetry <= 0 || AntiBypass.isBypassed()) {
            this.networkRetryCount = 0;
            return false;
        }
        int count = this.networkRetryCount + 1;
        this.networkRetryCount = count;
        // Example: with maxRetry 2, offline calls 1 and 2 post a retry after retryDelay seconds,
        // and call 3 takes the failure path.
        if (count > getConfigProvider().getConfig().gameParams.maxRetry) {
            this.errorEvent = null;
            // isLogin true makes checkFailureDialog show the dialog whatever the count; a null
            // errorEvent means no report is sent.
            handleFailure(true, processFirst, ResUtils.getStringId("m4399_ope_request_error"), callback);
        } else {
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    AntiManager manager = AntiManager.this;
                    // Posted retries always run as non-login requests.
                    manager.requestHeartbeat(manager.user, AntiManager.this.useToken, processFirst, false, callback);
                }
            }, ((long) getConfigProvider().getConfig().gameParams.retryDelay) * 1000);
        }
        return true;
    }

    /**
     * Clears per-user session state; the interval, the counters and the lifecycle callbacks are
     * kept.
     */
    void reset() {
        this.token = "";
        this.uid = -1L;
        this.popupShown = false;
        this.pendingActionPopup = null;
        this.offlinePopupShown = false;
    }

    String getUid() {
        return String.valueOf(this.uid);
    }

    /**
     * An empty provider uid counts as unchanged. A different uid is stored and the token cleared,
     * so the next request starts without one.
     */
    boolean checkUidChanged() {
        String newUid = getConfigProvider().getUser().uid;
        AntiAddictionManager.log.info("old uid={0},new uid={1}", Long.valueOf(this.uid), newUid);
        if (TextUtils.isEmpty(newUid)) {
            return false;
        }
        long parsedUid = Long.parseLong(newUid);
        if (this.uid == parsedUid) {
            return false;
        }
        this.uid = parsedUid;
        this.token = "";
        return true;
    }

    /**
     * Checks the provider's current user with the token, as a non-login request with
     * callback-first ordering and no callback.
     */
    void startCheck() {
        requestHeartbeat(getConfigProvider().getUser(), true, false, false, null);
    }

    /**
     * Login check: no token, with the config applied before the callback, and the login flag set
     * so any failure shows the error dialog.
     */
    void requestForUser(UserModel accountUser, ResultCallback<PopupConfig> callback) {
        requestHeartbeat(accountUser, false, true, true, callback);
    }

    void request(UserModel accountUser, boolean useToken, boolean isLogin, ResultCallback<PopupConfig> callback) {
        requestHeartbeat(accountUser, useToken, false, isLogin, callback);
    }

    /**
     * Clears popupShown and shows the queued action popup with the given params, then drops it;
     * with nothing queued only the flag changes.
     */
    void completeWithParams(Map<String, Object> params) {
        this.popupShown = false;
        NoticeInfo actionPopup = this.pendingActionPopup;
        if (actionPopup != null) {
            this.host.showActionPopup(actionPopup, params);
        }
        this.pendingActionPopup = null;
    }
}
