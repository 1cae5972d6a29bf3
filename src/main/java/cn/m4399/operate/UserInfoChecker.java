/*
 * Posts the device params plus the current user's state to the user info check endpoint and turns
 * the response code into a status for RechargeCallback.onChecked. Code 200 gives 2 when bind_phone
 * is "1" and 0 otherwise, 606 gives 6, and any other code gives 3. After the callback,
 * showFailDialog is called with the code and message for every response, success included.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.Map;

import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class UserInfoChecker {

    public static void checkUserInfo(final RechargeCallback callback) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // The user's state is added to the map returned by getDeviceParams.
        params.put("state", SdkProvider.getInstance().getUser().state);

        RequestBuilder.post().setUrl("https://m.api.example/openapiv2/oauth-userInfoCheck.html")
                .addBodyParams(params)
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> result) {
                        if (result.getCode() == 200) {
                            JSONObject json = result.getData().getJson();
                            // Only the exact string "1" means a phone binding is needed.
                            boolean isNeedBind = "1".equals(json.optString("bind_phone"));
                            callback.onChecked(isNeedBind ? 2 : 0,
                                    result.getMessage());
                        } else if (result.getCode() == 606) {
                            callback.onChecked(6, result.getMessage());
                        } else {
                            callback.onChecked(3, result.getMessage());
                        }
                        // The dialog is given the top activity as it is when the response arrives.
                        AccountHelper.showFailDialog(SdkProvider.getInstance().getTopActivity(), result.getCode(), result.getMessage());
                    }
                });

    }
}
