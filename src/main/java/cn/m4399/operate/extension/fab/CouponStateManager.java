/*
 * Posts the device params plus the user's uid and state to the coupon-delay endpoint, and
 * remembers the delay value from the response. The callback receives the raw result, after
 * delaySeconds has been updated.
 */
package cn.m4399.operate.extension.fab;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * The user's coupon on its way: code 200 when one is due, with the seconds until it can be taken.
 */
public class CouponStateManager {
    /**
     * Zero until a response with a JSON body arrives.
     */
    private int delaySeconds;

    public void requestState(final ResultCallback<Response> callback) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("uid", SdkProvider.getInstance().getUser().uid);
        params.put("state", SdkProvider.getInstance().getUser().state);
        RequestBuilder.post()
                .setUrl("https://api.example/openapiv2/coupon-delay.html")
                .enableLogging(FabManager.LOG)
                .addBodyParams(params)
                .sendAsync(new ResultCallback<Response>() {
                    @Override
                    public void onResult(Result<Response> result) {
                        JSONObject json = result.getData() == null ? null : result.getData().toJson();
                        if (json != null) {
                            // A missing "delay" field gives 0. A failed request or a body that is
                            // not JSON leaves the previous value untouched.
                            delaySeconds = json.optInt("delay", 0);
                        }
                        callback.onResult(result);
                    }
                });
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }
}
