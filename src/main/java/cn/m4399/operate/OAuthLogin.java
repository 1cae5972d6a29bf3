/*
 * Requests an OAuth login. It posts the device parameters, the user's state and the stored login
 * type as source (a fixed default when none is saved) to a fixed endpoint, and parses the reply
 * into a LoginResult for the callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.LoginResult;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.Map;

public class OAuthLogin {
    public static void requestOAuth(ResultCallback<LoginResult> callback) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("source", PrefUtil.getString("key_login_type", "4399"));

        RequestBuilder.post().setUrl("https://openapi.example/openapiv2/oauth.html").addBodyParams(params)
                .sendAs(LoginResult.class, callback);
    }
}
