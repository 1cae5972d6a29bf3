/*
 * Exchanges a carrier token for account data by posting body parameters to a given URL and parsing
 * the reply as LoginResponse. Each request first creates and starts a "login" trace event from the
 * app id, app key, SIM operator and current token; that event is reported only when the server
 * answers code 100, after which the callback gets code 0 and a LoginUser. Other outcomes go
 * through finishExchange, which ends the login through AccountManager.finishLogin and sends an
 * error report carrying the channel id.
 */
package cn.m4399.operate.account.carrier;

import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.ReportEvent;
import cn.m4399.operate.LoginUser;
import cn.m4399.operate.ReportErrorRequest;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.Map;

/**
 * Load account information through token
 */
public class LoginExchanger {
    private final String channelId;
    /**
     * The only mutable field; createRequest and finishExchange both read it, so a token changed
     * between request and response shows up in the failure report.
     */
    private String token;
    private final String appId;
    private final String appKey;

    public LoginExchanger(String appId, String appKey, String channelId) {
        this.appId = appId;
        this.appKey = appKey;
        this.channelId = channelId;
    }

    private ReportEvent createRequest() {
        // Created before the POST so the same event object can be reported when a code-100 reply
        // arrives; it carries the SIM operator where finishExchange uses channelId.
        return new ReportEvent().putThirdPartyInfo(
                appId, appKey, CarrierType.getSimOperator(), token).setSubject("login").start();
    }

    private void finishExchange(LoginCallback listener, Result<LoginResponse> result,
                                String marker) {
        // Ends the login with the response's code and message, then reports the result under the
        // given marker so the two request kinds can be told apart.
        AccountManager.finishLogin(listener, result.getCode(), result.getMessage());
        new ReportErrorRequest().putResult(result).setSubject(marker)
                .putThirdPartyInfo(appId, appKey, channelId, token).report();
    }

    /**
     * Sets the token attached to login traces and error reports
     *
     * @param token The token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Load account information
     *
     * @param url3rd    The url to post to
     * @param params    The body parameters
     * @param listener  callback
     */
    public void requestMultiLogin(String url3rd,
                                  Map<String, String> params,
                                  final LoginCallback listener) {
        final ReportEvent request = createRequest();
        RequestBuilder.post().setUrl(url3rd).addBodyParams(params)
                .sendAs(LoginResponse.class, new ResultCallback<LoginResponse>() {
                    @Override
                    public void onResult(Result<LoginResponse> result) {
                        Logger2.logDebugFormatted("****** 4.1 Login-Exchange token: %s", result);
                        Logger2.logErrorFormatted("====== 4.1 Login-Exchange token: %s", result.isSuccess());
                        if (result.isSuccess()) {
                            LoginResponse data = result.getData();
                            // LoginResponse accepts codes 100 and 100001, but only 100 completes
                            // this login; a 100001 reply falls through to finishExchange like any
                            // failure.
                            if (result.getCode() == 100) {
                                request.report();
                                listener.onLoginFinished(0, result.getMessage(), LoginUser.from(data));
                                return;
                            }
                        }
                        finishExchange(listener, result, "multi_login");
                    }
                });
    }

    /**
     * Load account information
     *
     * @param url3rd    The url to post to
     * @param params    The body parameters
     * @param callback  callback for login
     * @param items     callback for negotiation
     */
    public void requestLogin(String url3rd,
                             Map<String, String> params,
                             final LoginCallback callback,
                             final ItemsCallback items) {
        final ReportEvent request = createRequest();
        RequestBuilder.post().setUrl(url3rd).addBodyParams(params)
                .sendAs(LoginResponse.class, new ResultCallback<LoginResponse>() {
                    @Override
                    public void onResult(Result<LoginResponse> result) {
                        Logger2.logDebugFormatted("****** 4.0 Login-Exchange token: %s", result);
                        Logger2.logErrorFormatted("====== 4.0 Login-Exchange token: %s", result.isSuccess());
                        if (result.isSuccess()) {
                            LoginResponse data = result.getData();
                            // Code 100 completes the login; the other accepted code, 100001,
                            // carries a masked phone and an account list, which go to the items
                            // callback without finishing the login.
                            if (result.getCode() == 100) {
                                request.report();
                                callback.onLoginFinished(0, result.getMessage(), LoginUser.from(data));
                            } else {
                                items.onResult(data.phone, data.accounts);
                            }
                        } else {
                            // Unlike requestMultiLogin, a successful reply with a code other than
                            // 100 never reaches this branch.
                            finishExchange(callback, result, "login");
                        }
                    }
                });
    }
}
