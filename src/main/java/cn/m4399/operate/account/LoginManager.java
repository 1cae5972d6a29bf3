/*
 * Runs the login, switch-account and saved-user login flows as a single shared instance, then
 * reports the outcome to the caller and to Observers. Each entry point stores the activity, scene
 * and callbacks in fields, then branches to one of four paths: game-center OAuth, game-center
 * download, quick login via LoginVerifier, or web login after LoginRequest validates the URLs. A
 * valid user goes through completeLogin, which saves it as pendingLogin; ensurePhoneBound later
 * delivers it through notifyCallback. Because this state lives in fields, starting a new flow
 * overwrites the previous flow's callback.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.CouponPopupManager;
import cn.m4399.operate.FloatBanner;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.GameProtocol;
import cn.m4399.operate.LoginSetup;
import cn.m4399.operate.LoginStatus;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PostLoginFlow;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.StatusInfo;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.LoadingDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.storage.PrefUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

class LoginManager extends Observable {

    /**
     * Every flow reads and writes the fields below, so only one flow's state is held at a time.
     */
    private static final LoginManager INSTANCE = new LoginManager();
    /**
     * Held weakly so a finished game activity can be collected; getActivity and startPhoneBinding
     * then see null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Used once: notifyCallback clears it before invoking, so a later result for the same flow is
     * only logged.
     */
    private ResultCallback<UserModel> loginCallback;
    /**
     * Only switchAccount assigns this; completeLogin's popup-config check invokes it on login or
     * bind success.
     */
    private ResultCallback<Void> switchCallback;
    /**
     * Compared in ensurePhoneBound against 21 to 25 to decide whether the status listener hears
     * onLogin again.
     */
    private int scene;
    /**
     * A string resource id for the web login title, visible in the package so LoginFlowCallback
     * can pass it to the verifier.
     */
    int titleResId;
    /**
     * A success result built by completeLogin and delivered later by ensurePhoneBound once phone
     * binding succeeds.
     */
    private Result<UserModel> pendingLogin;
    /**
     * Set once notifyCallback reports; while it is set, ensurePhoneBound only refreshes the
     * floating button instead of prompting again.
     */
    private boolean handled;

    /**
     * Shows the user's greeting in a top banner about 1000 ms after the call and dismisses it 3000
     * ms after that.
     */
    private void showGreeting(final UserModel user) {
        try {
            final TextView greeting = (TextView) Support.inflateView(ResUtils.getLayoutId("m4399_ope_banner_login_greeting"));
            // With an empty greeting nothing is shown and the inflated view is dropped.
            if (TextUtils.isEmpty(user.greeting)) {
                return;
            }
            greeting.setText(user.greeting);
            greeting.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @SuppressLint("RtlHardcoded")
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the line-count check runs only on the first
                    // draw.
                    greeting.getViewTreeObserver().removeOnPreDrawListener(this);
                    // A multi-line greeting is left-aligned; a single-line one keeps the layout's
                    // gravity.
                    if (greeting.getLineCount() > 1) {
                        greeting.setGravity(Gravity.LEFT);
                    }
                    // Returning false cancels this draw pass, so the next pass uses the updated
                    // gravity.
                    return false;
                }
            });
            final FloatBanner banner = FloatBanner.create()
                    .setContentView(greeting)
                    .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setWindowAnimations(android.R.style.Animation_Toast)
                    .setWidth(ResUtils.getDimenPixelSize(ResUtils.getDimenId("m4399_ope_login_banner_width")))
                    .showDelayed(1000);
            // Uses the same 1000 ms delay as showDelayed, so the 3000 ms countdown starts about
            // when the banner appears.
            greeting.postDelayed(new Runnable() {
                @Override
                public void run() {
                    banner.dismissAfter(3000);
                }
            }, 1000);

        } catch (Throwable ignored) {
        }
    }

    /**
     * If the flow's activity is gone, nothing runs and the callback is never invoked.
     */
    private void startPhoneBinding(ResultCallback<Void> callback) {
        Activity activity = activityRef.get();
        if (!Checks.isActivityAlive(activity)) {
            return;
        }
        PostLoginFlow.getInstance().start(activity, callback);
    }

    static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The activity the current flow started from (the game's); null once it is gone. */
    Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Skips dead activities and swallows dismiss errors, so it can be called again after the
     * dialog has closed.
     */
    final void dismissDialog(Activity activity, Dialog dialog) {
        if (!Checks.isActivityAlive(activity)) {
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quick-login path: resets handled, then LoginFlowCallback turns the login-switch check into
     * quick login or the web fallback.
     */
    private void runPostLoginCheck(Activity activity, Dialog dialog, LoginRequest request,
                                   LoginResult loginResult) {
        handled = false;
        final LoginVerifier verifier = new LoginVerifier();
        verifier.checkLoginSwitch(new LoginFlowCallback(this, verifier, activity, dialog, loginResult, request));
    }

    /**
     * Opens the main URL if it validates, otherwise the backup URL; if both fail, code 23 reaches
     * the login callback. The loading dialog closes in every case.
     */
    final void validateAndOpenWeb(final Activity activity, final Dialog dialog, final String mainUrl,
                                  final String backupUrl, final LoginRequest request) {
        request.validateMainAndBackup(mainUrl, backupUrl, new ResultCallback<String>() {
            @Override
            public void onResult(Result<String> r) {
                if (r.isSuccess()) {
                    openWebLogin(activity, r.getData());
                } else {
                    notifyCallback(new Result<UserModel>(r));
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Passes login to the game center through a translucent OperateActivity hosting
     * GameBoxFragment; action chooses OAuth or switch-user.
     */
    private void startOauthGameBox(Activity activity, String action) {
        AbsActivity.newBuilder(activity, OperateActivity.class)
                .setEntryFragment(GameBoxFragment.class)
                .putString("LoginRelayFragment.KEY_ACTION_OAUTH", action)
                .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * Saves the user and sets pendingLogin first; the login callback is not invoked here but
     * later, from ensurePhoneBound.
     */
    private void completeLogin(LoginResult login) {
        final UserModel user = login.user;
        pendingLogin = new Result<>(Result.SUCCESS, login.user);
        saveUser(user);
        // In the cloud config the flow stops after saving, with no agreement retry, setup or
        // anti-addiction fetch.
        if (SdkHolder.getInstance().getConfig().isForCloud()) {
            return;
        }

        AgreementHelper.retryAgree();
        GameProtocol.retryFetch();

        // The setup result is ignored; popups are disabled before the config fetch runs.
        LoginSetup.run(false, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Result<Boolean> r) {
                SdkProvider.getInstance().getAntiAddictionManager().setPopupEnabled(false);
                SdkProvider.getInstance().getAntiAddictionManager().fetchPopupConfig(user, new ResultCallback<PopupConfig>() {
                    @Override
                    public void onResult(Result<PopupConfig> r) {
                        // A locked account only gets a toast; neither the login callback nor
                        // switchCallback is called.
                        if (ResultChecker.isAccountLocked(r)) {
                            ActivityUtils.showToast(r.getMessage());
                            return;
                        }
                        // An uncertified user whose result carried no prompt goes on to the
                        // phone-binding prompt.
                        if (ResultChecker.isLoginOk(r)) {
                            boolean shouldBeCertified = !SdkProvider.getInstance().getAntiAddictionManager().isCertified();
                            if (!ResultChecker.hasPrompt(r) && shouldBeCertified) {
                                ensurePhoneBound();
                            }

                            // A plain login, which has no switchCallback, stops here.
                            if (null == switchCallback) {
                                return;
                            }
                        } else if (null == switchCallback || !ResultChecker.isBindSuccess(r)) {
                            return;
                        }
                        switchCallback.onResult(Result.SUCCESS);
                    }
                });
            }
        });
    }

    /**
     * The saved name joins the account history, which requestLoginWindow sends as usernames.
     */
    private void saveUser(UserModel user) {
        SdkProvider.getInstance().setUser(user);
        AccountHistory.saveAccount(user.name);
    }

    /**
     * Sets handled, maps the raw result code to the reported code, invokes the stored callback
     * once, then notifies Observers with the user.
     */
    private void notifyCallback(Result<UserModel> r) {
        if (null != loginCallback) {
            handled = true;
            UserModel user = r.getData();

            int code;
            // Examples: 200 becomes 16, 22 passes through unchanged, and 404 falls to 25.
            switch (r.getCode()) {
                case 0:
                case 200:
                case 100:
                    code = 16;
                    break;
                case 22:
                case 18:
                case 20:
                case 23:
                case 26:
                case 607:
                case 608:
                    code = r.getCode();
                    break;
                default:
                    code = 25;
                    break;
            }
            // Cleared before invoking, so later or nested results find it null and are only
            // logged.
            ResultCallback<UserModel> cb = loginCallback;
            loginCallback = null;
            // Codes 607 and 608 are never reported as a success.
            cb.onResult(new Result<UserModel>(code, code != 607 && code != 608 && r.isSuccess(),
                    r.getMessage(), user));
            this.setChanged();
            this.notifyObservers(user);
        } else {
            LoggerFactory.logger.warn("Login callback is NULL!");
        }
    }

    /**
     * Opens LoginWebFragment full-screen with the current flow's title.
     */
    final void openWebLogin(Activity activity, String url) {
        HtmlFragment.builder()
                .setFragmentClass(LoginWebFragment.class)
                .setTitleRes(titleResId)
                .setUrl(url)
                .startWithTheme(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen, OperateActivity.class);
    }

    /**
     * A valid user goes to completeLogin. Otherwise the current session is cleared (remembered
     * accounts are kept) and an empty UserModel is reported with r's code.
     */
    void handleLoginResult(Result<LoginResult> r) {
        LoginResult data = r.getData();
        Result<UserModel> result;
        if (data != null) {
            if (data.user.isValid()) {
                completeLogin(data);
                return;
            } else {
                AccountLogout.clearUserSession(SdkProvider.getInstance().getUser(), false);
                result = new Result<>(r, new UserModel());
            }
        } else {
            result = new Result<>(r, new UserModel());
        }
        notifyCallback(result);
    }

    /**
     * True for the phone or quick login types, or while the quick-login flag is unset or true, so
     * quick login is on until disableQuickLogin runs.
     */
    boolean isQuickLoginEnabled() {
        String type = PrefUtil.getString("key_login_type", "4399");
        return "phone".equals(type) || "quick".equals(type) || PrefUtil.getBoolean("Login.KEY_USE_QUICK_LOGIN", true);
    }

    void disableQuickLogin() {
        PrefUtil.putBoolean("Login.KEY_USE_QUICK_LOGIN", false);
    }

    /**
     * Requests the login window with the current state. The branches are: already logged in, game
     * center required, game center installed with OAuth enabled, quick login, and web login.
     */
    void login(final Activity activity, int scene, ResultCallback<UserModel> callback) {
        handled = false;
        activityRef = new WeakReference<>(activity);
        this.scene = scene;
        titleResId = ResUtils.getStringId("m4399_ope_account_login");
        loginCallback = callback;

        final Dialog dialog = LoadingDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
        final LoginRequest request = new LoginRequest();
        request.requestLoginWindow(true, new ResultCallback<LoginResult>() {
            @Override
            public void onResult(Result<LoginResult> r) {
                // A request failure is reported to the callback as is, mapped by notifyCallback.
                if (!r.isSuccess()) {
                    notifyCallback(new Result<UserModel>(r));
                    dismissDialog(activity, dialog);
                } else {
                    LoginResult res = r.getData();
                    if (res.isLoggedIn()) {
                        // Already logged in on the server: the result is re-coded 20, which
                        // notifyCallback passes through unchanged.
                        handleLoginResult(new Result<>(20, r.isSuccess(),
                                r.getMessage(), r.getData()));
                    } else if (SdkProvider.getInstance().getConfig().gameBox.gameCenterRequired) {
                        if (Checks.isGameCenterInstalled()) {
                            startOauthGameBox(activity, "com.m4399.gamecenter.action.OAUTH");
                        } else {
                            new GameBoxDownloader()
                                    .downloadGameCenter(activity, GameBoxDownloader.getConfig().gameBoxLogin, false,
                                            ResUtils.getStringId("m4399_ope_game_box_from_login"));
                        }
                    } else if (Checks.isGameCenterInstalled() && SdkProvider.getInstance().getConfig().gameBox.oauthEnabled) {
                        startOauthGameBox(activity, "com.m4399.gamecenter.action.OAUTH");
                    } else if (isQuickLoginEnabled()) {
                        // The quick-login and web paths close the dialog later themselves, hence
                        // the early returns.
                        runPostLoginCheck(activity, dialog, request, res);
                        return;
                    } else {
                        validateAndOpenWeb(activity, dialog, res.webMainUrl, res.webBackupUrl, request);
                        return;
                    }
                    // The game-center branches hand off at once, so the loading dialog closes
                    // here.
                    dismissDialog(activity, dialog);
                }
            }
        });
    }

    /**
     * Stores switchCallback, which completeLogin fires on success. If the game center is required,
     * a missing app is downloaded, otherwise switch-user OAuth starts. If it is not required,
     * OAuth runs only when the app is installed and OAuth is enabled; in every other case the
     * window is requested without state.
     */
    void switchAccount(final Activity activity, int scene,
                       ResultCallback<UserModel> callback, ResultCallback<Void> switchCallback) {
        handled = false;
        activityRef = new WeakReference<>(activity);
        this.scene = scene;
        titleResId = ResUtils.getStringId("m4399_ope_account_switch");
        loginCallback = callback;
        this.switchCallback = switchCallback;

        if (SdkProvider.getInstance().getConfig().gameBox.gameCenterRequired) {
            if (!Checks.isGameCenterInstalled()) {
                new GameBoxDownloader()
                        .downloadGameCenter(activity, GameBoxDownloader.getConfig().gameBoxSwitch, false,
                                ResUtils.getStringId("m4399_ope_game_box_from_switch"));
                return;
            }
        } else if (!Checks.isGameCenterInstalled() || !SdkProvider.getInstance().getConfig().gameBox.oauthEnabled) {
            final Dialog dialog = LoadingDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
            final LoginRequest request = new LoginRequest();
            // Unlike login, the request carries no current session state.
            request.requestLoginWindow(false, new ResultCallback<LoginResult>() {
                @Override
                public void onResult(Result<LoginResult> r) {
                    if (r.isSuccess()) {
                        LoginResult loginResult = r.getData();
                        if (isQuickLoginEnabled()) {
                            runPostLoginCheck(activity, dialog, request, loginResult);
                        } else {
                            validateAndOpenWeb(activity, dialog, loginResult.webMainUrl, loginResult.webBackupUrl, request);
                        }
                    } else {
                        notifyCallback(new Result<UserModel>(r));
                        dismissDialog(activity, dialog);
                    }
                }
            });
            return;
        }
        startOauthGameBox(activity, "com.m4399.gamecenter.action.SWITCH_USER");
    }

    /**
     * Re-authorizes a stored user. An invalid user fails at once, without replacing loginCallback
     * or scene.
     */
    void loginWithSavedUser(final Activity activity, UserModel user, int scene, ResultCallback<UserModel> callback) {
        handled = false;
        activityRef = new WeakReference<>(activity);
        if (!user.isValid()) {
            callback.onResult(new Result<UserModel>(Result.FAILURE, user));
            return;
        }
        this.scene = scene;
        loginCallback = callback;
        final LoginRequest request = new LoginRequest();
        request.fetchAuthorization(user, new ResultCallback<LoginResult>() {
            @Override
            public void onResult(Result<LoginResult> r) {
                final LoginResult user = r.getData();
                // With valid auth, the agreement check gates completion: code 5 exits the app, and
                // any other refusal logs out without calling the login callback.
                if (user != null && user.user.isValid()) {
                    AgreementHelper.checkAgreement(activity, new ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> r) {
                            if (r.isSuccess()) {
                                completeLogin(user);
                            } else if (r.getCode() == 5) {
                                AppUtils.exitApp(SdkProvider.getInstance().getTopActivity());
                            } else {
                                LoginStatus.update(false, new StatusInfo());
                                AccountLogout.clearUserSession(user.user, true);
                                LogoutNotifier.notifyLogout(SdkProvider.getInstance().getTopActivity());
                            }
                        }
                    });
                    return;
                }
                // Missing or invalid auth clears the session and remembered accounts, then reports
                // an empty user.
                AccountLogout.clearUserSession(SdkProvider.getInstance().getUser(), true);
                notifyCallback(new Result<UserModel>(r, new UserModel()));
            }
        });
    }

    /**
     * The parsed LabelIndexResult goes straight to callback, with nothing stored here.
     */
    void fetchLoginIndex(ResultCallback<LabelIndexResult> callback) {
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_login_window");
        RequestBuilder.post()
                .setUrl("https://api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .sendAs(LabelIndexResult.class, callback);
    }

    /**
     * Called from completeLogin's config check. On a code-0 success from the bind prompt it runs
     * PostLoginFlow, then updates login status, delivers pendingLogin, shows the greeting and
     * coupons.
     */
    void ensurePhoneBound() {
        if (handled) {
            // The login callback has already been invoked.
            SdkProvider.getInstance().getFabController().refreshIfNeeded(true);
            return;
        }
        LoginBindPhone.show(activityRef.get(), new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> r) {
                // Any other prompt result leaves pendingLogin undelivered.
                if (r.isSuccess() && r.getCode() == 0) {
                    startPhoneBinding(new ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> r) {
                            if (r.isSuccess()) {
                                UserModel user = SdkProvider.getInstance().getUser();
                                LoginStatus.update(user.isValid(), user.toUser());
                                // For scenes 21 to 25 the session cache is cleared (accounts are
                                // kept) and onLogin is sent, with true only for scene 22.
                                if (scene == 24 || scene == 22 || scene == 21 || scene == 23
                                        || scene == 25) {
                                    AccountLogout.clearUserSession(user, false);
                                    SdkHolder.StatusListener listener = SdkHolder.getInstance().getListener();
                                    if (null != listener) {
                                        listener.onLogin(scene == 22, user.toUser());
                                    }
                                }
                                SdkProvider.getInstance().getFabController().refreshIfNeeded(true);
                                // notifyCallback sets handled, so a later ensurePhoneBound only
                                // refreshes the floating button.
                                notifyCallback(pendingLogin);
                                showGreeting(user);
                                CouponPopupManager.getInstance().show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Branches exactly like switchAccount but leaves switchCallback as it was.
     */
    void switchUserFlow(final Activity activity, int scene, ResultCallback<UserModel> callback) {
        handled = false;
        activityRef = new WeakReference<>(activity);
        this.scene = scene;
        titleResId = ResUtils.getStringId("m4399_ope_account_switch");
        loginCallback = callback;

        if (SdkProvider.getInstance().getConfig().gameBox.gameCenterRequired) {
            if (!Checks.isGameCenterInstalled()) {
                new GameBoxDownloader()
                        .downloadGameCenter(activity, GameBoxDownloader.getConfig().gameBoxSwitch, false,
                                ResUtils.getStringId("m4399_ope_game_box_from_switch"));
                return;
            }
        } else if (!Checks.isGameCenterInstalled() || !SdkProvider.getInstance().getConfig().gameBox.oauthEnabled) {
            final Dialog dialog = LoadingDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
            final LoginRequest request = new LoginRequest();
            request.requestLoginWindow(false, new ResultCallback<LoginResult>() {
                @Override
                public void onResult(Result<LoginResult> r) {
                    if (r.isSuccess()) {
                        LoginResult loginResult = r.getData();
                        if (isQuickLoginEnabled()) {
                            runPostLoginCheck(activity, dialog, request, loginResult);
                        } else {
                            validateAndOpenWeb(activity, dialog, loginResult.webMainUrl, loginResult.webBackupUrl, request);
                        }
                    } else {
                        notifyCallback(new Result<UserModel>(r));
                        dismissDialog(activity, dialog);
                    }
                }
            });
            return;
        }
        startOauthGameBox(activity, "com.m4399.gamecenter.action.SWITCH_USER");
    }
}
