/*
 * Fetches a label text for a key from the label-index endpoint and passes the reply's "tips"
 * string to the caller's callback. The request body is the device parameters from SdkProvider plus
 * the key.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;

public class LabelIndexLoader {
    /**
     * The callback fires only when the request succeeds with code 200. On any failure it is never
     * called, so callers must not rely on it to finish a flow.
     */
    static void loadLabel(final String key,
                          final ResultCallback<String> callback) {
        RequestBuilder.post()
                .setUrl("https://m.api.example/openapiv2/label-index.html")
                .addBodyParams(SdkProvider.getInstance().getDeviceParams()
                        .with("key", key))
                .sendAs(JsonResponseHandler.class,
                        new ResultCallback<JsonResponseHandler>() {
                            @Override
                            public void onResult(Result<JsonResponseHandler> r) {
                                if (r.isSuccess() && r.getCode() == 200) {
                                    callback.onResult(new Result<>(
                                            Result.SUCCESS,
                                            r.getData().getJson().optString("tips")));
                                }
                            }
                        });
    }
}
