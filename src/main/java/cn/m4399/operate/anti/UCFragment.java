/*
 * Full-screen HTML fragment that gives its page a "clientNegotiation" bridge. Its getClient method
 * returns JSON describing the client: platform, device model and OS release, SDK name and version,
 * app id, an appVersion field, and a flag for foreign-user support.
 */
package cn.m4399.operate.anti;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkProvider;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // WebView exposes an interface only to pages loaded after it is added, so it is registered
        // before super.onViewCreated.
        webView.addJavascriptInterface(new Negotiation(), "clientNegotiation");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class Negotiation {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getClient() {
            JSONStringer json = new JSONStringer();
            try {
                return json
                        .object()
                        .key("platform").value("Android")
                        .key("model").value(Build.MODEL)
                        .key("version").value(Build.VERSION.RELEASE)
                        .key("sdkName").value("op")
                        .key("sdkVersion").value(SdkProvider.getSdkVersion())
                        .key("appId")
                        .value(SdkProvider.getInstance().getConfig().appInfo.appId)
                        .key("appVersion").value("Android")
                        .key("supportForeignUser").value(true)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When building fails, the page still gets parsable JSON: an empty object.
            return "{}";
        }
    }
}
