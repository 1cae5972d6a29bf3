/*
 * Both requests post the device parameters, the current user's uid and state, and an optional type
 * to their endpoint. The parsed JSON answer goes on only when send's check passes.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * The user's messages: the latest reply ("id") and the page of a message list ("url").
 */
public class MessageApi {

    public void requestLatest(ResultCallback<JsonResponseHandler> callback) {
        send("https://api.example/openapiv2/message-latest.html", null, callback);
    }

    public void requestPage(String type, ResultCallback<JsonResponseHandler> callback) {
        send("https://api.example/openapiv2/message-page.html", type, callback);
    }

    /**
     * Succeeds only on code 200; any other answer is a failure without data.
     */
    private void send(String url, String type, final ResultCallback<JsonResponseHandler> callback) {
        // uid and state are put into the map getDeviceParams returns, next to the device fields.
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("uid", SdkProvider.getInstance().getUser().uid);
        params.put("state", SdkProvider.getInstance().getUser().state);
        // requestLatest passes null, so only requestPage sends a type.
        if (type != null) {
            params.put("type", type);
        }
        RequestBuilder.post()
                .setUrl(url)
                .addBodyParams(params)
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> result) {
                        // Needs both transport success and code 200. A successful answer with any
                        // other code becomes a bare failure, and its message and data are dropped.
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(result);
                        } else {
                            callback.onResult(new Result<JsonResponseHandler>(Result.FAILURE));
                        }
                    }
                });
    }
}
