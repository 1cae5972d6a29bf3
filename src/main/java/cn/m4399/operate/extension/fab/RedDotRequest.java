/*
 * Asks the server whether the current user has a red dot to show, and reduces the answer to
 * SUCCESS or FAILURE.
 */
package cn.m4399.operate.extension.fab;

import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class RedDotRequest {
    /**
     * Requests whether there is a red dot.
     *
     * @param callback    The callback of result.
     */
    void requestRedDot(final ResultCallback<Void> callback) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // uid identifies the user alongside the device parameters.
        params.put("uid", SdkProvider.getInstance().getUser().uid);

        RequestBuilder.post()
                .setUrl("https://api.example/openapiv2/game-reddot.html")
                .enableLogging(FabManager.LOG)
                .addBodyParams(params)
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> result) {
                        // SUCCESS needs a successful result, code 200 and a JSON field result
                        // equal to true, with a missing field counting as false; a network error,
                        // another code and a false answer all give FAILURE, so the caller cannot
                        // tell them apart.
                        if (result.isSuccess() && result.getCode() == 200
                                && result.getData().getJson().optBoolean("result", false)) {
                            callback.onResult(Result.SUCCESS);
                        } else {
                            callback.onResult(Result.FAILURE);
                        }
                    }
                });
    }
}
