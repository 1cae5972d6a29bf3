/*
 * Runs the CtAuth pre-login and caches the parsed reply for later login steps. preLogin calls
 * requestPreLogin with fixed settings, parses the reply into preLoginResult, reports either a
 * success event or an error carrying the raw reply, and then passes the raw string to its
 * listener. checkPreLogin reuses a successful cached result or runs preLogin again.
 * preLoginWithKeys stores the app id and key before running it, and reset replaces the cache and
 * runs it once more.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.carrier.CarrierType;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class PreLoginManager {
    /**
     * 天翼登录 API 的交互参数。
     */
    private final CtSetting setting = new CtSetting(5000, 5000, 10000);

    private CtLoginResult preLoginResult = new CtLoginResult();

    private String appId;
    private String appKey;

    private boolean isPreLoginValid() {
        return preLoginResult.isSuccess();
    }

    public PreLoginStatus getResult() {
        return this.preLoginResult != null ?
                new PreLoginStatus(preLoginResult.getCode(), preLoginResult.getOperatorType(), 2, "") :
                new PreLoginStatus(80104L, 3, 3, "");
    }

    void preLogin(final ResultListener listener) {

        final String carrier = CarrierType.getSimOperator();
        // The event is built and started before the request, and is reported only when the reply
        // parses as success.
        final ReportEvent builder = new ReportEvent().setSubject("pre_login")
                .putThirdPartyInfo("tianyi", "4.5.9", carrier, appId)
                .start();
        CtAuth.getInstance().requestPreLogin(setting, new ResultListener() {
            @Override
            public void onResult(String preResult) {
                // The cache is replaced before the listener runs, so every listener reads the new
                // result through preLoginResult.
                preLoginResult = CtLoginResult.parse(preResult);
                if (preLoginResult.isSuccess()) {
                    builder.report();
                } else {
                    new ReportErrorRequest().setSubject("pre_login").withParam("p3rdErr", preResult)
                            .putThirdPartyInfo("tianyi", "4.5.9", carrier, appId).report();
                }
                // The listener gets the raw reply string, not the parsed result.
                listener.onResult(preResult);
            }
        });
    }

    void checkPreLogin(final ResultCallback<CtLoginResult> callback) {
        // A cached success skips the network call; the Result passed back carries no CtLoginResult
        // data.
        if (isPreLoginValid()) {
            Logger2.logError("====== 2.1.0 Ct SDK use current preLogin state");
            callback.onResult(new Result<CtLoginResult>(Result.SUCCESS));
        } else {
            preLogin(new ResultListener() {
                @Override
                public void onResult(String preResult) {
                    Logger2.logErrorFormatted("====== 2.1.1 Ct SDK preLogin: %s", isPreLoginValid());
                    Logger2.logDebugFormatted("****** 2.1.1 Ct SDK preLogin: %s", preResult);
                    // Passes the new parse's code, its success flag and its message.
                    callback.onResult(new Result<>(preLoginResult.getCode(), isPreLoginValid(), preLoginResult.getMessage()));
                }
            });
        }
    }

    void preLoginWithKeys(String appId, String appKey, final AccountInfo callback) {
        // Stored before preLogin so the report events carry this app id.
        this.appId = appId;
        this.appKey = appKey;

        preLogin(new ResultListener() {
            @Override
            public void onResult(String preResult) {
                Logger2.logErrorFormatted("====== 1.2 Pre-Login Ct SDK: %s", isPreLoginValid());
                Logger2.logDebugFormatted("****** 1.2 Pre-Login Ct SDK: %s", preResult);

                callback.onResult(preLoginResult.getCode(), preLoginResult.getMessage());
            }
        });
    }

    void reset() {
        // The new reply overwrites this fresh object when it arrives.
        preLoginResult = new CtLoginResult();
        preLogin(new ResultListener() {
            @Override
            public void onResult(String preResult) {
                Logger2.logErrorFormatted("====== 3.4: reset Ct SDK pre-login status: %s", preLoginResult.isSuccess());
                Logger2.logDebugFormatted("====== 3.4: reset Ct SDK pre-login status: %s", preLoginResult);
            }
        });
    }
}
