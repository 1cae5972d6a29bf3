/*
 * Fetches the account's recharge configuration and then its payment channels as two chained POST
 * requests, both carrying the device parameters plus the user's state. The channels request is
 * sent only after the config request succeeds. When both succeed, the channels are merged into the
 * config's session and the config is kept in the config field.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Loads the recharge configuration of the current account, then its payment channels.
 */
class AccountHolder {
    /**
     * Set only when both requests succeed; any other outcome leaves the earlier value in place.
     */
    RechargeConfig config;

    void loadConfig(final ResultCallback<RechargeConfig> callback) {
        final Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // The same map, state included, is reused as the body of the second request.
        params.put("state", SdkProvider.getInstance().getUser().state);
        RequestBuilder.post().setUrl("https://m.api.example/openapiv2/pay-config.html")
                .enableLogging(PayManager.LOG).addBodyParams(params)
                .sendAs(RechargeConfig.class, new ResultCallback<RechargeConfig>() {
                    @Override
                    public void onResult(final Result<RechargeConfig> result) {
                        if (!result.isSuccess()) {
                            // A failed config request ends here, and the channels are never
                            // requested.
                            callback.onResult(result);
                            return;
                        }
                        RequestBuilder.post().setUrl("https://m.api.example/openapiv2/pay-channels.html")
                                .enableLogging(PayManager.LOG).addBodyParams(params)
                                .sendAs(PayConfigParser.class, new ResultCallback<PayConfigParser>() {
                                    @Override
                                    public void onResult(Result<PayConfigParser> channels) {
                                        if (channels.isSuccess()) {
                                            result.getData().session.updateChannels(channels.getData());
                                            config = result.getData();
                                        }
                                        // Called whether or not the channels load succeeded, with
                                        // a result built from the channels outcome and the config
                                        // data.
                                        callback.onResult(new Result<>(channels, result.getData()));
                                    }
                                });
                    }
                });
    }
}
