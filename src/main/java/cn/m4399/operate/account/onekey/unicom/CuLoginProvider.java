/*
 * Drives the Unicom one-key login. login() checks the client secret and public key, initializes
 * the Unicom SDK and starts a pre-login through UnicomPreLoginHelper. setListener and startAuth
 * then request the pre-login result, and on success startAuth opens CuLoginActivity with the
 * masked phone number and access code. The activity reads config, session status and loginCallback
 * back from this instance, and ResultTask later fills accessToken and calls signParams to exchange
 * it through LoginExchanger. sessionId, accessToken, config and loginCallback are mutable fields
 * shared across these steps, so startAuth must succeed before the activity or ResultTask run.
 */
package cn.m4399.operate.account.onekey.unicom;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.AccountBridge;
import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.PreLoginStatus;
import cn.m4399.operate.account.carrier.AccountManager;
import cn.m4399.operate.account.carrier.AgreementUrls;
import cn.m4399.operate.account.carrier.CarrierType;
import cn.m4399.operate.account.carrier.ClientConfig;
import cn.m4399.operate.account.carrier.LoginExchanger;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;

import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

public class CuLoginProvider implements AccountBridge {
    /**
     * Returned by getToken and used as the key for config.hasNewerCheck.
     */
    private final String serviceName;
    /**
     * Passed to the pre-login request and sent as the service parameter when signing.
     */
    private final String service;
    final UnicomPreLoginHelper session;
    final LoginExchanger thirdService;
    private boolean initialized;
    /**
     * Set by startLoginActivity and cleared by ResultTask once a result is handled.
     */
    ResultCallback<String> loginCallback;
    LoginConfig config;
    /**
     * Filled with ClientConfig.getPassportUrl() after a successful pre-login in startAuth, then
     * passed to the exchanger's login requests.
     */
    String sessionId;
    String accessToken;
    /**
     * Set in login() from config.hasNewerCheck(serviceName). It makes setListener reject new phone
     * numbers and makes ResultTask add action=confirm_login.
     */
    boolean newUser;

    public CuLoginProvider(String serviceName, String service) {
        this.serviceName = serviceName;
        this.service = service;
        this.session = new UnicomPreLoginHelper();
        this.thirdService = new LoginExchanger("unicom", "6.1.3", "unicom");
    }

    /**
     * Adds accessToken, clientId, packageName, service and username to the given map. It then adds
     * a sign that AgreementUrls.signParams computes from those same five values in that order. The
     * caller's map is changed and returned, so entries already in it are kept but do not take part
     * in the sign.
     */
    final Map<String, String> signParams(String userName, Map<String, String> params) {
        params.put("accessToken", accessToken);
        String clientId = AccountManager.getInstance().getAppId();
        params.put("clientId", clientId);
        String packageName = AppUtils.getAppId();
        params.put("packageName", packageName);
        params.put("service", service);
        params.put("username", userName);

        params.put("sign", AgreementUrls.signParams(accessToken, clientId, packageName, service, userName));
        return params;
    }

    private void startLoginActivity(Activity activity, LoginConfig config,
                                    ItemsCallback itemsCallback) {
        // A null config is replaced with a default LoginConfig, so getConfig returns non-null once
        // the activity has been started.
        this.config = config == null ? new LoginConfig() : config;

        LoginCallback loginCallback = AccountManager.getInstance().getLoginListener();
        this.loginCallback = new CuLoginCallback(this, activity, loginCallback, itemsCallback);

        Logger2.logError("====== 3.2 Login-Cu start activity...");

        CarrierType.logLoginInfo(ResUtils.getStringId("m4399_login_3rd_uc"));
        Intent intent = new Intent(activity, CuLoginActivity.class);
        intent.putExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO", session.getMaskedPhone());
        intent.putExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE", session.getAccessToken());
        activity.startActivity(intent);

        // Custom animation
        activity.overridePendingTransition(this.config.getOrientation(), this.config.getPageRes());
    }

    /**
     * Turns off the SDK cache and initializes it with the Unicom secret. initialized becomes true
     * without checking any outcome, so isInitialized only reports that init was called.
     */
    private void initThirdService(ClientConfig config) {
        UniAccountHelper instance = UniAccountHelper.getInstance();
        instance.setUseCacheFlag(false);
        instance.init(Support.getContext(), config.getUnicomSecret(), false);

        initialized = true;
        Logger2.logErrorFormatted("====== 1.2 Init 3rd service: %s, %s ", getToken(), isInitialized());
    }

    @Override
    public PreLoginStatus getSession() {
        return session.getError();
    }

    @Override
    public void login(ClientConfig config, AccountInfo info) {
        String secret = config.getUnicomSecret();
        String pubkey = config.getUnicomPublicKey();
        // If either value is missing, login ends with code 180 and the config-missing message, and
        // the SDK stays uninitialized.
        if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(pubkey)) {
            info.onResult(180,
                    ResUtils.getString(ResUtils.getStringId("m4399_login_error_config_miss")));
            return;
        }

        initThirdService(config);

        newUser = config.hasNewerCheck(serviceName);
        session.startPreLogin(secret, service, newUser, info);
        thirdService.setToken(secret);
    }

    @Override
    public void setToken(String accessToken) {
        final Map<String, String> params = signParams(accessToken, new HashMap<String, String>());
        LoginCallback callback = AccountManager.getInstance().getLoginListener();
        this.thirdService.requestMultiLogin(sessionId, params, callback);
    }

    @Override
    public String getToken() {
        return serviceName;
    }

    @Override
    public void setListener(final AccountInfo info) {
        // Without a prior SDK init, this reports 80103 instead of requesting a pre-login.
        if (!isInitialized()) {
            info.onResult(80103,
                    ResUtils.getString(ResUtils.getStringId("m4399_login_error_not_init")));
            return;
        }

        session.requestPreLogin(new ResultCallback<CuPreLoginResult>() {
            @Override
            public void onResult(Result<CuPreLoginResult> result) {
                // New phone numbers are rejected when new users are disabled
                if (result.isSuccess() && newUser && session.getError().isNewPhoneNo()) {
                    info.onResult(6,
                            ResUtils.getString(ResUtils.getStringId("m4399_login_error_new_user_disabled")));
                    return;
                }
                // Continue authenticating
                info.onResult(result.getCode(), result.getMessage());
            }
        });
    }

    @Override
    public void startAuth(final Activity activity, ClientConfig config,
                          final LoginConfig loginConfig,
                          final LoginCallback loginCallback, final ItemsCallback itemsCallback) {
        // Initializes the SDK lazily when login() has not done so.
        if (!initialized) {
            initThirdService(config);
            Logger2.logErrorFormatted("====== 3.1 Login-Cu: 3rd service OK: %s", initialized);
        }

        session.requestPreLogin(new ResultCallback<CuPreLoginResult>() {
            @Override
            public void onResult(Result<CuPreLoginResult> result) {
                // Only success opens the page. Failures end the login through
                // AccountManager.finishLogin with the pre-login code and message.
                if (result.isSuccess()) {
                    sessionId = ClientConfig.getPassportUrl();

                    startLoginActivity(activity, loginConfig, itemsCallback);
                } else {
                    AccountManager.finishLogin(loginCallback, result.getCode(),
                            result.getMessage());
                }
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Read by CuLoginActivity; it returns null after ResultTask has run.
     */
    ResultCallback<String> getLoginCallback() {
        return loginCallback;
    }

    LoginConfig getConfig() {
        return config;
    }
}
