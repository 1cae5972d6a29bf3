/*
 * Fetches the client config from the server and caches it in memory. loadConfig and
 * loadCurrentConfig hand back the cached instance when it is loaded and otherwise send a request.
 * reload drops the cache and requests again with reset set to true. A successful response that
 * parses into an unloaded config becomes an error result and is reported. The cache therefore
 * never holds an unloaded config.
 */
package cn.m4399.operate.account.carrier;

import cn.m4399.operate.ReportErrorRequest;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;

class ConfigLoader {
    /**
     * Built on first use and reused afterwards, so later changes to app id, customer or server
     * environment do not reach it.
     */
    private String configUrl;
    private ClientConfig clientConfig;

    /**
     * Sends reset as the query parameter "reset", with the value "true" or "false".
     */
    private void requestConfig(final ResultCallback<ClientConfig> callback, final boolean reset) {
        RequestBuilder.get()
                .setUrl(buildConfigUrl())
                .addParam("reset", String.valueOf(reset))
                .sendAs(ClientConfig.class, new ResultCallback<ClientConfig>() {
                    @Override
                    public void onResult(final Result<ClientConfig> data) {
                        Logger2.logDebugFormatted("****** 1.1.1 Init config callback: %s", data);
                        Logger2.logErrorFormatted("====== 1.1.1 Init config callback: %s", data.isSuccess());

                        // Defaults to the server's result. It is replaced by an error with code
                        // 180 when the parsed config has no providers.
                        Result<ClientConfig> result = data;
                        if (data.isSuccess()) {
                            // 解析出来为空也认为请求失败。
                            if (data.getData().isLoaded()) {
                                clientConfig = data.getData();
                            } else {
                                result = new Result<>(180, false, ResUtils.getStringId("m4399_login_error_config_miss"));
                                reportError(result);
                            }
                        } else {
                            reportError(data);
                        }
                        // Reached from every branch, so the caller's callback runs once per
                        // response.
                        callback.onResult(result);
                    }
                });
    }

    private void reportError(Result<?> data) {
        new ReportErrorRequest()
                .putResult(data)
                .setSubject("get_config")
                .report();
    }

    private String buildConfigUrl() {
        if (configUrl == null) {
            final String clientId = AccountManager.getInstance().getAppId();
            final String packageName = AppUtils.getAppId();

            // The sign value is signParams(clientId, packageName), which is the MD5 of the two
            // values concatenated in that order.
            configUrl = AgreementUrls.getServerEnv() +
                    "/onekey/sdk/android/v2.0/passport-config.html" +
                    "?clientId=" + clientId +
                    "&packageName=" + packageName +
                    "&customer=" + AccountManager.getInstance().getCustomer() +
                    "&sign=" + AgreementUrls.signParams(clientId, packageName);
        }
        return configUrl;
    }

    /**
     * The cache is cleared before the request, so a loadConfig made while it is in flight starts a
     * second request. This callback only logs; requestConfig itself stores the new config on
     * success.
     */
    void reload() {
        clientConfig = null;
        requestConfig(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> data) {
                Logger2.logDebugFormatted("****** 6 reset client config: %s", clientConfig);
            }
        }, true);
    }

    /**
     * A cached hit reports code 0 and success without any network call.
     */
    void loadConfig(final ResultCallback<ClientConfig> callback) {
        if (clientConfig != null && clientConfig.isLoaded()) {
            Logger2.logDebugFormatted("1.1.2 ****** Use cached client config: %s", clientConfig);
            Logger2.logError("1.1.2 ====== Use cached client config");
            callback.onResult(new Result<>(0, true, "", clientConfig));
        } else {
            requestConfig(callback, false);
        }
    }

    void loadCurrentConfig(final ResultCallback<ClientConfig> callback) {
        if (clientConfig != null && clientConfig.isLoaded()) {
            Logger2.logDebugFormatted("****** 1.1.3 Use current client config: %s", clientConfig);
            Logger2.logError("====== 1.1.3 Use current client config");
            callback.onResult(new Result<>(0, true, "", clientConfig));
        } else {
            requestConfig(callback, false);
        }
    }
}
