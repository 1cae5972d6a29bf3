/*
 * Full-screen HTML fragment that gives its page a JavaScript bridge named "operateSDK". The page
 * can call getUser to receive the current user's uid and access token, plus the app id as
 * clientId, in one JSON string.
 */
package cn.m4399.operate.anti;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // WebView exposes an added interface only to pages loaded afterwards, so the bridge is
        // registered before the superclass setup runs.
        webView.addJavascriptInterface(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class BBSJsInterface {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getUser() {
            UserModel user = SdkProvider.getInstance().getUser();
            String res = "";
            try {
                res = new JSONStringer().object()
                        .key("uid").value(user.uid)
                        .key("accessToken").value(user.accessToken)
                        .key("clientId")
                        .value(SdkProvider.getInstance().getConfig().appInfo.appId)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When JSON building throws, the page receives an empty string instead of an object.
            return res;
        }
    }
}
