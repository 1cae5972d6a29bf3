package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.carrier.ClientConfig;

/**
 * One carrier's one-key login service: login runs its pre-login, setListener answers when the
 * pre-login is done, startAuth opens its auth page, setToken logs in one of several accounts.
 * getToken names the service.
 */
public interface AccountBridge {
    PreLoginStatus getSession();

    void login(ClientConfig config, AccountInfo info);

    void setToken(String token);

    String getToken();

    void setListener(AccountInfo info);

    void startAuth(Activity activity, ClientConfig config, LoginConfig loginConfig,
                   LoginCallback listener, ItemsCallback items);
}
