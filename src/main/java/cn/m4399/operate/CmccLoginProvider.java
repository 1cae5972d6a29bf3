/*
 * Runs carrier one-tap login through CmUnionSdk and exchanges the carrier token with the game
 * server. login checks the config, creates the client and starts pre-login. startAuth waits for
 * pre-login, stores the API address and starts the union login, whose callback keeps the carrier
 * result and passes signed parameters to LoginExchanger. A lifecycle hook customises the carrier's
 * auth activity while it is shown. setToken reuses the stored loginResult, so it needs a
 * successful login first.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.m4399.operate.account.carrier.AccountManager;
import cn.m4399.operate.account.carrier.AgreementUrls;
import cn.m4399.operate.account.carrier.CarrierType;
import cn.m4399.operate.account.carrier.ClientConfig;
import cn.m4399.operate.account.carrier.LoginExchanger;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CmccLoginProvider implements AccountBridge {
    /**
     * Returned unchanged by getToken.
     */
    private final String appId;
    private final String serviceName;
    private final PreLoginHelper preLogin;
    private final LoginExchanger exchanger;
    /**
     * Created in login; startAuth and setToken rely on login having run first.
     */
    private CmUnionSdk client;
    /**
     * Set by startAuth once pre-login succeeds, then used by both exchange requests.
     */
    private String cmApi;
    /**
     * Set only by a valid union-login callback. buildSignedParams reads its token, so it must be
     * set before any signing.
     */
    private CmLoginResult loginResult;

    public CmccLoginProvider(String appId, String service) {
        this.appId = appId;
        this.serviceName = service;
        this.preLogin = new PreLoginHelper();
        this.exchanger = new LoginExchanger("cmcc", "5.9.7", service);
    }

    /**
     * Adds the carrier access token, client id, package name, service, and the given token as
     * username, then a signature over those same five values. The passed map is modified and
     * returned.
     */
    private Map<String, String> buildSignedParams(String token, Map<String, String> reqParams) {
        reqParams.put("accessToken", loginResult.token);
        String clientId = AccountManager.getInstance().getAppId();
        reqParams.put("clientId", clientId);
        String packageName = AppUtils.getAppId();
        reqParams.put("packageName", packageName);
        reqParams.put("service", serviceName);
        reqParams.put("username", token);

        // 计算签名
        String sign = AgreementUrls.signParams(loginResult.token, clientId, packageName, serviceName, token);
        reqParams.put("sign", sign);

        return reqParams;
    }

    /**
     * Sends a 3rd_login error report carrying the carrier result, the SIM operator and the given
     * appId, which shadows the field.
     */
    private void reportFailure(int failure, CmLoginResult result, String appId) {
        Result<?> res = new Result<>(failure, false, "cm union login failure", result);
        new ReportErrorRequest().putResult(res)
                .setSubject("3rd_login")
                .putThirdPartyInfo("cmcc",
                        "4.5.9",
                        CarrierType.getSimOperator(), appId)
                .report();
    }

    /**
     * Registers on the Application, so every activity passes through this callback. Only the
     * carrier auth activity, matched by exact class name, gets the custom page.
     */
    private void registerLifecycle(Activity activity, final LoginConfig config) {
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {

            private boolean isAuthActivity(Activity activity) {
                String activityName = activity.getClass().getName();
                return activityName.equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
            }

            // Builds the custom auth page and hands its info to the client. This can run at
            // pre-create, create and resume, so the page is rebuilt each time.
            private void onAuthActivity(Activity activity) {
                if (isAuthActivity(activity)) {
                    AuthPageBuilder builder = new AuthPageBuilder();
                    builder.show(config);
                    // 自定义授权页面
                    AuthUi.AuthPage authPage = builder.buildPage(activity, config);
                    client.setAuthInfo(authPage.getAuthInfo());
                }
            }

            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                Logger2.logDebug("---- onActivityPreCreated  ----");
                onAuthActivity(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger2.logDebug("++++ onActivityCreated  ++++");
                onAuthActivity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (isAuthActivity(activity)) {
                    onAuthActivity(activity);

                    // Resuming the auth activity is also recorded in the login stats.
                    AccountManager.getInstance().getLoginStats().recordResume(activity);
                }
            }

            // Only the destruction of the auth activity unregisters this hook.
            @Override
            public void onActivityDestroyed(Activity activity) {
                // 注销
                if (isAuthActivity(activity)) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    private void startUnionLogin(Activity activity, String appId, String appKey,
                                 LoginConfig config, final ItemsCallback callback) {
        // The listener is read once here and shared by both callbacks below.
        final LoginCallback listener = AccountManager.getInstance().getLoginListener();
        client.setResultListener(new ActivityResultListener() {
            @Override
            public void onResult(String code, JSONObject data) {
                Logger2.logErrorFormatted("====== 3.3 CmUnion activity start result: %s(%s)", code, "200087");
                // Code 200087 is ignored, and any other code finishes the login. The code must be
                // numeric, since it goes through Integer.parseInt.
                if (!code.equals("200087")) {
                    AccountManager.finishLogin(listener, Integer.parseInt(code), String.valueOf(data));
                }
            }
        });

        Logger2.logError("====== 3.2 CmUnion use 3rd service...");
        CarrierType.logLoginInfo(ResUtils.getStringId("m4399_login_3rd_cm"));
        registerLifecycle(activity, config);
        client.login(appId, appKey, new UnionLoginCallback() {
            @Override
            public void onResult(int actionResult, JSONObject originJson) {
                CmLoginResult result = CmLoginResult.fromJson(originJson);
                Logger2.logErrorFormatted("====== 3.3 CmUnion callback: %s", result.isValid());
                Logger2.logDebugFormatted("****** 3.3 CmUnion callback: %s", actionResult);

                // 登录成功，请求我们的服务器置换数据
                if (result.isValid()) {
                    // The result is stored before signing because buildSignedParams reads
                    // loginResult.token.
                    loginResult = result;
                    client.reset();
                    // The config params are copied into a new map, so the fields added by
                    // buildSignedParams leave the caller's config unchanged.
                    exchanger.requestLogin(cmApi, buildSignedParams("",
                            new HashMap<>(config.getParams())), listener, callback);
                } else {
                    // 80200 and 80201 count as expired. The client is reset and no error report is
                    // sent, but the login still finishes with that code.
                    boolean expired = result.resultCode == 80200
                            || result.resultCode == 80201;
                    if (expired || result.isNewPhoneNo()) {
                        client.reset();
                    }
                    if (!expired) {
                        reportFailure(result.resultCode, result, appId);
                    }
                    AccountManager.finishLogin(listener, result.resultCode, result.desc);
                }
                // Pre-login state is cleared after every outcome, so the next attempt starts a
                // fresh pre-login.
                preLogin.reset();
            }
        }, 110);
    }

    public static CmUnionSdk createClient() {
        return CmUnionSdk.getInstance(Support.getContext());
    }

    @Override
    public PreLoginStatus getSession() {
        return preLogin.getStatus();
    }

    /**
     * Checks the carrier config, then creates the client and starts the pre-login.
     */
    @Override
    public void login(ClientConfig config, final AccountInfo info) {
        // App id, secret and API address are all required. If any is empty, info gets 180 with the
        // config-missing message and no client is created.
        if (TextUtils.isEmpty(config.getDefaultAppId())
                || TextUtils.isEmpty(config.getDefaultSecret())
                || TextUtils.isEmpty(config.getCmApi())) {
            String text = ResUtils.getString(ResUtils.getStringId("m4399_login_error_config_miss"));
            info.onResult(180L, text);
            return;
        }

        Logger2.logDebugFormatted("****** 0 CmUnion version: %s", "quick_login_android_5.9.7");
        client = createClient();
        preLogin.start(serviceName, config, info);

        // The default app id goes to the exchanger after pre-login has started.
        exchanger.setToken(config.getDefaultAppId());
    }

    @Override
    public void setToken(String token) {
        // Multi-login signs an empty map with the given token as username. It uses the loginResult
        // and cmApi left by the last successful login.
        exchanger.requestMultiLogin(cmApi, buildSignedParams(token, new HashMap<>()),
                AccountManager.getInstance().getLoginListener());
    }

    @Override
    public String getToken() {
        return appId;
    }

    @Override
    public void setListener(final AccountInfo info) {
        // Forwards only the code and message of the pre-login result.
        preLogin.fetchPreLogin(new ResultCallback<CmPreLoginStatus>() {
            @Override
            public void onResult(Result<CmPreLoginStatus> result) {
                info.onResult(result.getCode(), result.getMessage());
            }
        });
    }

    @Override
    public void startAuth(final Activity activity, final ClientConfig config, final LoginConfig loginConfig,
                          final LoginCallback listener, final ItemsCallback callback) {
        preLogin.fetchPreLogin(new ResultCallback<CmPreLoginStatus>() {
            @Override
            public void onResult(Result<CmPreLoginStatus> result) {
                // On failure the login finishes with the pre-login code and message, and the union
                // login is never started.
                if (result.isSuccess()) {
                    cmApi = config.getCmApi();
                    startUnionLogin(activity, config.getDefaultAppId(),
                            config.getDefaultSecret(), loginConfig, callback);
                } else {
                    AccountManager.finishLogin(listener, result.getCode(), result.getMessage());
                }
            }
        });
    }

}
