/*
 * Builds the login HTTP calls. fetchAuthorization and requestLoginWindow both POST device params
 * to the oauth endpoint and parse a LoginResult, but send different extra parameters.
 * validateLoginUrl checks a page with a HEAD request, and validateMainAndBackup chains two of
 * these so LoginManager gets the first working web URL or a code-23 failure. Failed requests are
 * sent to ErrorReporter with an action name and status code.
 */
package cn.m4399.operate.account;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.log.Logger2;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.Map;

class LoginRequest {

    private final Logger2 logger = AccountHelper.log;

    /**
     * Sends the user's state and the saved login type; cloud_ext is added only when the stored
     * value is non-empty, so clearUserSession's blank value drops it.
     */
    void fetchAuthorization(UserModel user, ResultCallback<LoginResult> callback) {
        final Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", user.state);
        params.put("source", PrefUtil.getString("key_login_type", "4399"));
        final String cloudExt = PrefUtil.getString("key_cloud_ext", "");
        if (!TextUtils.isEmpty(cloudExt)) {
            params.put("cloud_ext", cloudExt);
        }

        RequestBuilder.post()
                .setUrl("https://api.example/openapiv2/oauth.html")
                .enableLogging(logger)
                .addBodyParams(params)
                .sendAs(LoginResult.class, callback);
    }

    /**
     * On API levels above 19 a HEAD request decides the outcome. A failure is reported under event
     * with the URL, and the callback only sees SUCCESS or FAILURE, not the status code.
     */
    void validateLoginUrl(final String event, final String url, final ResultCallback<Void> callback) {
        if (Build.VERSION.SDK_INT > 19) {
            RequestBuilder.head()
                    .setUrl(url)
                    .enableLogging(logger)
                    .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                        @Override
                        public void onResult(Result<JsonResponseHandler> r) {
                            if (!r.isSuccess()) {
                                new ErrorReporter()
                                        .action(event)
                                        .url(url)
                                        .statusCode(r.getCode())
                                        .errorResponse(r.getMessage())
                                        .report();
                            }
                            callback.onResult(r.isSuccess() ? Result.SUCCESS : Result.FAILURE);
                        }
                    });
        } else {
            // No validation on API 19 and below.
            callback.onResult(Result.SUCCESS);
        }
    }

    /**
     * usernames carries the saved account history; withState adds the current session state (login
     * passes true, the switch flows false).
     */
    void requestLoginWindow(final boolean withState, final ResultCallback<LoginResult> callback) {
        final SdkProvider provider = SdkProvider.getInstance();
        final Map<String, String> params = provider.getDeviceParams();
        params.put("usernames", AccountHistory.loadAccounts());
        if (withState) {
            params.put("state", provider.getUser().state);
        }
        params.put("top_bar", "1");
        RequestBuilder.post()
                .setUrl("https://api.example/openapiv2/oauth.html")
                .addBodyParams(params)
                .enableLogging(logger)
                .sendAs(LoginResult.class, new ResultCallback<LoginResult>() {
                    @Override
                    public void onResult(Result<LoginResult> r) {
                        // Network errors are not reported; any other failure is reported with the
                        // full param map.
                        if (!r.isSuccess() && !r.isNetworkError()) {
                            new ErrorReporter()
                                    .action("login.web.request_url")
                                    .statusCode(r.getCode())
                                    .errorResponse(r.getMessage())
                                    .params(params)
                                    .report();
                        }
                        // Exceptions thrown by the callback are swallowed here rather than passed
                        // back to the request layer.
                        try {
                            callback.onResult(r);
                        } catch (Throwable ignore) {
                            // Errors thrown by the callback are ignored.
                        }
                    }
                });
    }

    /**
     * If main fails and backup passes, the callback gets success with backupUrl. If both fail, it
     * gets code 23, not marked as success, with the url-error string resource.
     */
    void validateMainAndBackup(final String mainUrl, final String backupUrl, final ResultCallback<String> callback) {
        validateLoginUrl("login.web.validate_main", mainUrl, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> r) {
                if (r.isSuccess()) {
                    callback.onResult(new Result<String>(Result.SUCCESS, mainUrl));
                } else {
                    validateLoginUrl("login.web.validate_backup", backupUrl, new ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> r) {
                            Result<String> result;
                            if (r.isSuccess()) {
                                result = new Result<String>(Result.SUCCESS, backupUrl);
                            } else {
                                result = new Result<>(23, false,
                                        ResUtils.getStringId("m4399_ope_account_url_error"));
                            }
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
    }
}
