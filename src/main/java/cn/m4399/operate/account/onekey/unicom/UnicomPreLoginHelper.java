/*
 * Runs the carrier SDK pre-login through UniAccountHelper, optionally followed by a server check
 * that flags the phone number as new. The outcome is kept in preLoginResult for later reads of the
 * access token, masked phone and error status. startPreLogin stores bizType, service and the check
 * flag that preLogin and checkPhone read, so requestPreLogin depends on it having run.
 * requestPreLogin reuses a valid stored result instead of calling the SDK again. Start, success
 * and failure of each step are reported as events.
 */
package cn.m4399.operate.account.onekey.unicom;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.PreLoginStatus;
import cn.m4399.operate.ReportErrorRequest;
import cn.m4399.operate.ReportEvent;
import cn.m4399.operate.account.carrier.AccountManager;
import cn.m4399.operate.account.carrier.AgreementUrls;
import cn.m4399.operate.account.carrier.CarrierType;
import cn.m4399.operate.account.carrier.ClientConfig;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;

import com.unicom.online.account.shield.ResultListener;
import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

class UnicomPreLoginHelper {
    private String bizType;
    private String service;
    private boolean needCheckPhone;
    /**
     * Shared by every callback. It is null until the first pre-login or reset, and checkPhone
     * replaces it when the server check fails.
     */
    private CuPreLoginResult preLoginResult;

    /**
     * The listener is called exactly once per run. It is called directly after the SDK result, or
     * by checkPhone when the result is valid and a phone check is needed.
     */
    private void preLogin(final ResultListener listener) {
        final String simOperator = CarrierType.getSimOperator();
        final ReportEvent event = new ReportEvent()
                .setSubject("pre_login")
                .putThirdPartyInfo("unicom", "6.1.3", simOperator, bizType)
                .start();
        final UniAccountHelper oauth = UniAccountHelper.getInstance();
        // Cached pre-login data is cleared so cuGetToken cannot return a previous token.
        oauth.clearCache();// 清除缓存的预登录信息
        oauth.cuGetToken(10000, new ResultListener() {
            @Override
            public void onResult(String data) {
                // Stored in the field first, so the listener and later getters read it through
                // preLoginResult rather than the raw data.
                preLoginResult = CuPreLoginResult.parse(data);
                if (preLoginResult.isValid()) {
                    event.report();
                    if (needCheckPhone) {
                        checkPhone(simOperator, listener);
                        return;
                    }
                } else {
                    ReportErrorRequest request = new ReportErrorRequest()
                            .setSubject("pre_login")
                            .withParam("", preLoginResult.resultMsg)
                            .putThirdPartyInfo("unicom", "6.1.3", simOperator, bizType);
                    request.report();
                }
                listener.onResult(preLoginResult.toString());
            }
        });
    }

    /**
     * Posts action "check" with the SDK access token to the passport URL. The sign is the MD5 of
     * accessToken, clientId, packageName, service and username concatenated in that order.
     */
    private void checkPhone(final String simOperator, final ResultListener listener) {
        final Map<String, String> params = new HashMap<>();
        params.put("action", "check");
        final String accessToken = preLoginResult.accessCode;
        params.put("accessToken", accessToken);
        final String clientId = AccountManager.getInstance().getAppId();
        params.put("clientId", clientId);
        final String packageName = AppUtils.getAppId();
        params.put("packageName", packageName);
        params.put("service", service);
        final String username = "";
        params.put("username", username);
        final String sign = AgreementUrls.signParams(accessToken, clientId, packageName, service, username);
        params.put("sign", sign);

        final ReportEvent event = new ReportEvent()
                .putThirdPartyInfo("unicom", "6.1.3", simOperator, bizType)
                .setSubject("check_phone")
                .start();
        RequestBuilder.post()
                .setUrl(ClientConfig.getPassportUrl())
                .addBodyParams(params)
                .sendAs(UserStatusParser.class, new ResultCallback<UserStatusParser>() {
                    @Override
                    public void onResult(final Result<UserStatusParser> data) {
                        if (data.isSuccess()) {
                            event.report();
                            final UserStatusParser result = data.getData();
                            // On success only newPhoneNo changes; the token and the other SDK
                            // fields stay as they were.
                            preLoginResult.newPhoneNo = result.newer;
                        } else {
                            final ReportErrorRequest request = new ReportErrorRequest()
                                    .putResult(data)
                                    .setSubject("check_phone")
                                    .putThirdPartyInfo("unicom", "6.1.3", simOperator, bizType);
                            request.report();
                            // On failure the SDK result is replaced by one built from the server
                            // error, so later reads of token, masked phone and status come from
                            // that object.
                            preLoginResult = new CuPreLoginResult(data);
                        }
                        listener.onResult(preLoginResult.toString());
                    }
                });
    }

    private boolean isPreLoginValid() {
        return null != preLoginResult && preLoginResult.isValid();
    }

    String getAccessToken() {
        return preLoginResult != null ? preLoginResult.accessCode : "";
    }

    /**
     * When a valid result is already stored, this reports Result.SUCCESS and skips the SDK.
     * Otherwise it runs preLogin with the settings from the last startPreLogin and passes on the
     * result code, validity and message.
     */
    void requestPreLogin(final ResultCallback<CuPreLoginResult> callback) {
        if (isPreLoginValid()) {
            Logger2.logError("====== 2.1.0 CU SDK use current preLogin state");

            callback.onResult(new Result<CuPreLoginResult>(Result.SUCCESS));
            return;
        }
        preLogin(new ResultListener() {
            @Override
            public void onResult(String data) {
                Logger2.logErrorFormatted("====== 2.1.1 CU SDK preLogin: %s", isPreLoginValid());
                Logger2.logDebugFormatted("****** 2.1.1 CU SDK preLogin: %s", data);

                callback.onResult(new Result<CuPreLoginResult>(preLoginResult.resultCode,
                        preLoginResult.isValid(), preLoginResult.resultMsg));
            }
        });
    }

    void startPreLogin(final String bizType, String service, final boolean checkPhone, final AccountInfo info) {
        this.bizType = bizType;
        this.service = service;
        this.needCheckPhone = checkPhone;

        preLogin(new ResultListener() {
            @Override
            public void onResult(String data) {
                Logger2.logErrorFormatted("====== 1.2 Pre-Login CU SDK: %s", isPreLoginValid());
                Logger2.logDebugFormatted("****** 1.2 Pre-Login CU SDK: %s", data);

                // 屏蔽新用户进行预登录检测。
                if (checkPhone && preLoginResult.newPhoneNo) {
                    info.onResult(6L, ResUtils.getString(ResUtils.getStringId("m4399_login_error_new_user_disabled")));
                    return;
                }
                info.onResult(preLoginResult.resultCode, preLoginResult.resultMsg);
            }
        });
    }

    /**
     * A fixed fallback status is returned only while preLoginResult is null, that is before any
     * pre-login or reset.
     */
    PreLoginStatus getError() {
        if (preLoginResult != null) {
            return preLoginResult.toSdkStatus();
        }

        return new PreLoginStatus(80104L, 3, 3, "");
    }

    String getMaskedPhone() {
        return preLoginResult != null ? preLoginResult.fakeMobile : "";
    }

    /**
     * Replaces the result with an empty one rather than null. Getters then return its fields
     * instead of their fallbacks, and getError uses its toSdkStatus.
     */
    void reset() {
        preLoginResult = new CuPreLoginResult();
    }
}
