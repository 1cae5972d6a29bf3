/*
 * Posts the device parameters plus the game key and the current user state to the recommendation
 * endpoint, and hands the caller either the original result or a plain FAILURE result.
 */
package cn.m4399.operate.extension.fab;

import java.util.Map;

import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class RecommendRequest {

    /**
     * Requests the custom recommendations for the game key and user state.
     *
     * @param callback The callback of requesting result.
     */
    void requestRecommend(final ResultCallback<JsonResponseHandler> callback) {
        // The keys are put into the map that getDeviceParams returns, and the whole map is sent as
        // the POST body.
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("gamekey", SdkHolder.getInstance().getConfig().getGameKey());
        params.put("state", SdkProvider.getInstance().getUser().state);

        RequestBuilder.post()
                .setUrl("https://api.example/openapiv2/recommend-cunstomrecommend.html")
                .enableLogging(FabManager.LOG)
                .addBodyParams(params)
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> result) {
                        // Only a successful result with code 200 is passed on unchanged, so the
                        // caller can read the JSON from it; any other outcome arrives as a FAILURE
                        // result with no data.
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(result);
                        } else {
                            callback.onResult(new Result<JsonResponseHandler>(Result.FAILURE));
                        }
                    }
                });
    }
}
