/*
 * China Telecom's AccountBridge. login runs the pre-login with the telecom app id and secret from
 * ClientConfig, and setListener reports the pre-login outcome. startAuth asks the carrier SDK for
 * an access code and hands it, with signed parameters, to LoginExchanger. getToken returns the
 * service name given at construction.
 */
package cn.m4399.operate;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.carrier.AccountManager;
import cn.m4399.operate.account.carrier.AgreementUrls;
import cn.m4399.operate.account.carrier.ClientConfig;
import cn.m4399.operate.account.carrier.LoginExchanger;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * China Telecom one-key login: pre-login through PreLoginManager, then the carrier token is
 * exchanged with the passport server like the other carriers' providers do.
 */
public class CtProvider implements AccountBridge {
    private final String service;
    private final PreLoginManager preLogin = new PreLoginManager();
    private final LoginExchanger exchanger;

    public CtProvider(String service, String secretKey) {
        this.service = service;
        // The exchanger is bound to the same service as the signed parameters, so both name one
        // service.
        this.exchanger = new LoginExchanger("tianyi", "4.5.9", service);
    }

    @Override
    public PreLoginStatus getSession() {
        return preLogin.getResult();
    }

    @Override
    public void login(ClientConfig config, AccountInfo info) {
        preLogin.preLoginWithKeys(config.getTianyiAppId(), config.getTianyiSecret(), info);
    }

    @Override
    public void setToken(String token) {
        // Several accounts on one number are not offered by this carrier's exchange.
        AccountManager.finishLogin(AccountManager.getInstance().getLoginListener(), 4, token);
    }

    @Override
    public String getToken() {
        return service;
    }

    @Override
    public void setListener(final AccountInfo info) {
        preLogin.checkPreLogin(new ResultCallback<CtLoginResult>() {
            @Override
            public void onResult(Result<CtLoginResult> result) {
                // Passes the pre-login code and message through unchanged.
                info.onResult(result.getCode(), result.getMessage());
            }
        });
    }

    @Override
    public void startAuth(Activity activity, final ClientConfig config, final LoginConfig loginConfig,
                          final LoginCallback listener, final ItemsCallback items) {
        CtAuth.getInstance().requestLogin(new CtSetting(5000, 5000, 10000), new ResultListener() {
            @Override
            public void onResult(String json) {
                CtLoginResult result = CtLoginResult.parse(json);
                // A carrier failure finishes the login with the carrier's own code and message,
                // and no exchange is sent.
                if (!result.isSuccess()) {
                    AccountManager.finishLogin(listener, result.getCode(), result.getMessage());
                    return;
                }
                // The access code is kept on the exchanger as well as sent in the parameters.
                exchanger.setToken(result.accessCode);
                // Copies the page config's extra parameters, so the keys added below leave the
                // config's own map unchanged; those keys also replace any extra parameter of the
                // same name.
                Map<String, String> params = new HashMap<>(loginConfig.getParams());
                String clientId = AccountManager.getInstance().getAppId();
                params.put("accessToken", result.accessCode);
                params.put("clientId", clientId);
                params.put("packageName", AppUtils.getAppId());
                params.put("service", service);
                // The sign covers the access code, client id, package and service, the same values
                // put into the parameters above.
                params.put("sign", AgreementUrls.signParams(result.accessCode, clientId, AppUtils.getAppId(), service));
                exchanger.requestLogin(config.getTianyiApi(), params, listener, items);
            }
        });
    }
}
