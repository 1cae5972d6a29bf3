/*
 * Central singleton for the carrier login flow: it loads a ClientConfig through ConfigLoader, asks
 * LoginServiceChooser for the AccountBridge that matches the SIM carrier, and relays results to
 * the caller's callbacks. init stores the LoginOptions that isInitialized, getAppId and getAppKey
 * read, so it has to run first. login steps through the config's minor services on failure, while
 * loginWithActivity validates its arguments and hands off to LoginFlowCallback. The chooser's
 * current service and the pending loginListener are shared state, and finishLogin clears that
 * listener.
 */
package cn.m4399.operate.account.carrier;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.AccountBridge;
import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.ConfigBuilder;
import cn.m4399.operate.Item;
import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.LoginOptions;
import cn.m4399.operate.LoginStats;
import cn.m4399.operate.LoginUser;
import cn.m4399.operate.PreLoginStatus;
import cn.m4399.operate.support.network.UserAgentSegment;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.Md5Utils;

import java.util.Locale;

public class AccountManager {
    /**
     * Computed once per instance as the uppercased MD5 string of the creation time in
     * milliseconds; because the only instance is the holder's singleton, it stays the same for the
     * whole process.
     */
    private final String sessionId = Md5Utils.md5String(String.valueOf(System.currentTimeMillis())).toUpperCase();
    private final LoginStats loginStats;
    private final ConfigLoader executor;
    /**
     * Package-visible so LoginFlowCallback can run service selection through the same chooser,
     * which keeps the current AccountBridge between calls.
     */
    final LoginServiceChooser serviceChooser;
    /**
     * Set by ServiceLoginCallback once a service is ready for an activity login, read through
     * getLoginListener, and cleared by finishLogin; null while no activity login is pending.
     */
    LoginCallback loginListener;
    /**
     * Null until init; isInitialized treats null as not initialized, and getAppId and getAppKey
     * dereference it without a check.
     */
    private LoginOptions appInfo;

    private AccountManager() {
        executor = new ConfigLoader();
        serviceChooser = new LoginServiceChooser();
        loginStats = new LoginStats();
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, when InstanceHolder is first loaded on the
     * first call here.
     */
    public static AccountManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static String getVersion() {
        return "";
    }

    public UserAgentSegment getUserAgentRequest() {
        return buildUserAgentRequest();
    }

    private UserAgentSegment buildUserAgentRequest() {
        // Drops a "-SNAPSHOT" suffix so only the release part of the version goes into the user
        // agent.
        String version = "".replace("-SNAPSHOT", "");
        String pattern = "OneKeyLoginSDK/%s(%s;%dx%d;%d)";
        // Fills the pattern with the version, the OS release, the two screen dimensions and a
        // fixed trailing number, using the default locale.
        return new UserAgentSegment(0, String.format(
                Locale.getDefault(), pattern, version,
                DeviceUtils.release, ResUtils.getScreenHeight(),
                ResUtils.getScreenWidth(), 116)
        );
    }

    public void notifyNegotiation(Item item) {
        Logger2.logErrorFormatted("======= Account Negotiation: %s", item);
        // With no chosen service the pending activity login is ended with an error; otherwise the
        // chosen item's uid becomes the service's token.
        if (serviceChooser.getCurrentService() == null) {
            finishLogin(loginListener, 100002, ResUtils.getString(ResUtils.getStringId(
                    "m4399_login_error_object_dead")));
        } else {
            serviceChooser.getCurrentService().setToken(item.getUid());
        }
    }

    public void login(final AccountInfo listener) {
        // An uninitialized SDK gets code 80103 with the localized not-init message before any
        // config is loaded.
        if (!isInitialized()) {
            listener.onResult(80103,
                    ResUtils.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            return;
        }
        if (listener == null) {
            Logger2.logAlwaysFormatted("OnResultListener invalid, error code: %s", 2);
            return;
        }

        executor.loadCurrentConfig(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                if (result.isSuccess()) {
                    ClientConfig config = result.getData();
                    // Rewinds the minor-service index so each login call starts the fallback
                    // sequence from the first service, not where an earlier attempt stopped.
                    config.resetIndex();
                    doLogin(config, listener);
                } else {
                    listener.onResult(result.getCode(), result.getMessage());
                }
            }
        });
    }

    /**
     * Selects a service and then waits for that service's own result; a failure at either stage
     * moves to the config's next minor service and recurses, so the listener hears only the first
     * success or the last failure.
     */
    private void doLogin(final ClientConfig config, final AccountInfo listener) {
        serviceChooser.chooseService(config, new LoginServiceChooser.ServiceResultListener() {
            @Override
            public void onServiceResult(long errorCode, final String errorMsg, AccountBridge accountBridge) {
                Logger2.logErrorFormatted("====== 2.0 Login-%s getLoginImpl? %s, %s",
                        accountBridge == null ? "None" : accountBridge.getToken(), errorCode, errorMsg);
                if (errorCode != 0 || accountBridge == null) {
                    Logger2.logDebugFormatted("////// cannot support service, has next p3rd? %s", config.hasNextMinor());
                    handleFailure(errorCode, errorMsg);
                    return;
                }
                Logger2.logDebugFormatted("////// %s available", accountBridge.getToken());

                // The bridge reports its login outcome later through this listener; a non-zero
                // code triggers the same fallback as a failed selection.
                accountBridge.setListener(new AccountInfo() {
                    @Override
                    public void onResult(long errorCode, final String errorMsg) {
                        if (errorCode == 0) {
                            listener.onResult(errorCode, errorMsg);
                        } else {
                            handleFailure(errorCode, errorMsg);
                        }
                    }
                });
            }

            // While hasNextMinor is true, each failure advances with nextMinor and retries
            // doLogin; once it is false, the last code and message go to the listener.
            private void handleFailure(long errorCode, final String errorMsg) {
                if (config.hasNextMinor()) {
                    Logger2.logDebug("/=/=/=/======== WARING: retry more p3rd....");
                    config.nextMinor();
                    doLogin(config, listener);
                } else {
                    listener.onResult(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Stores the options before the asynchronous config load, then runs one service selection with
     * the loaded config.
     */
    public void init(ConfigBuilder builder, LoginOptions options, final AccountInfo listener) {
        appInfo = options;
        Logger2.logInfoFormatted("====== 1.0 Init SDK: %s, %s, %s", getVersion(),
                builder.isEnabled(), options.getAppId());

        executor.loadConfig(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                Logger2.logInfoFormatted("====== 1.1 Init SDK: %s", result);

                if (result.isSuccess()) {
                    final ClientConfig config = result.getData();
                    serviceChooser.chooseService(config, new LoginServiceChooser.ServiceResultListener() {
                        @Override
                        public void onServiceResult(long errorCode, final String errorMsg, AccountBridge accountBridge) {
                            // Success is reported whenever the config still has another minor
                            // service, even if this selection failed; only with none left does the
                            // selection's own code reach the caller.
                            if (config.hasNextMinor()) {
                                listener.onResult(0, "success");
                            } else {
                                listener.onResult(errorCode, errorMsg);
                            }
                        }
                    });
                } else {
                    listener.onResult(result.getCode(), result.getMessage());
                }
            }
        });
    }

    public void loginWithActivity(Activity activity, LoginCallback listener,
                                  ItemsCallback items, LoginConfig config) {
        // The config load starts only when every argument check passes; LoginFlowCallback
        // continues with service selection.
        if (checkLoginArgs(activity, listener, items, config)) {
            executor.loadCurrentConfig(new LoginFlowCallback(this,
                    listener, activity, config, items));
        }
    }

    /**
     * Checks run in a fixed order and the first failure ends the login through finishLogin with
     * its own code; a null listener is only logged. The init check follows the activity check, and
     * its message is read through the activity.
     */
    private boolean checkLoginArgs(Activity activity, LoginCallback listener,
                                   ItemsCallback items, LoginConfig config) {
        if (listener == null) {
            Logger2.logAlwaysFormatted("OnLoginFinishedListener invalid, error code: %s", 2);
            return false;
        }
        if (items == null) {
            finishLogin(listener, 4, ResUtils.getString(ResUtils.getStringId(
                    "m4399_login_error_invalid_negotiation")));
            return false;
        }
        if (!Checks.isActivityAlive(activity)) {
            finishLogin(listener, 1, "'activity invalid: null or is finishing");
            return false;
        }

        if (!isInitialized()) {
            finishLogin(listener, 80103,
                    activity.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            return false;
        }

        // A non-zero value is a string resource id, used as the message of a code-5 failure.
        int err = config.getPrivacyText().checkOperatorPrivacy();
        if (err != 0) {
            finishLogin(listener, 5, activity.getString(err));
            return false;
        }
        Logger2.logDebug("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    /**
     * Delivers a final result with no user and clears the pending listener; every code except
     * 80200 and 80201 also makes the config loader reload.
     */
    public static void finishLogin(LoginCallback listener, long code, String msg) {
        if (listener != null) {
            listener.onLoginFinished(code, msg, null);

            AccountManager m = AccountManager.getInstance();
            m.clearLoginListener();
            if (code != 80200 && code != 80201) {
                m.executor.reload();
            }
        } else {
            Logger2.logDebugFormatted("OnLoginFinishedListener invalid, maybe disposed, error code: %s", code);
        }
    }

    public String getAppId() {
        return appInfo.getAppId();
    }

    public String getCustomer() {
        return "";
    }

    public String getAppKey() {
        return appInfo.getAppKey();
    }

    public synchronized void clearLoginListener() {
        this.loginListener = null;
    }

    public LoginStats getLoginStats() {
        return loginStats;
    }

    /**
     * With no chosen service a placeholder status carrying 80103 is returned, so callers never get
     * null.
     */
    public PreLoginStatus getAccountInfo() {
        return serviceChooser.getCurrentService() != null ? serviceChooser.getCurrentService().getSession()
                : new PreLoginStatus(80103, "", 3, "");
    }

    /**
     * Needs both the options stored by init and a non-null Support context.
     */
    public boolean isInitialized() {
        return appInfo != null && Support.getContext() != null;
    }

    public AccountBridge getCurrentService() {
        return serviceChooser.getCurrentService();
    }

    public String getSessionId() {
        return sessionId;
    }

    public LoginCallback getLoginListener() {
        // The field is read once into a local, so a concurrent clearLoginListener cannot null it
        // between the check and the return; callers always get a non-null callback, and the
        // fallback one only logs.
        LoginCallback listener = this.loginListener;
        return listener == null ? new LoginCallback() {
            @Override
            public void onLoginFinished(long code, String message, LoginUser user) {
                Logger2.logWtf("Why OnLoginFinishedListener is null?");
            }
        } : listener;
    }


    private static final class InstanceHolder {
        /**
         * The singleton stays in a static field for the process lifetime, hence the lint
         * suppression.
         */
        @SuppressLint("StaticFieldLeak")
        private static final AccountManager INSTANCE = new AccountManager();
    }
}
