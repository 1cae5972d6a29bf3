/*
 * Background job behind openDownload for addresses without ".apk". A HEAD request that does not
 * follow redirects reads the Location header. The data's url becomes that target only when it
 * contains ".apk"; otherwise the original address stays. ResolveCallback then runs on the UI
 * thread to close the dialog and start the download.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.app.LoadingDialog;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.HttpMethod;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ResolveTask implements Runnable {
    final Activity activity;
    final boolean flag;
    final LoadingDialog dialog;
    final JSONObject object;
    final String url;

    ResolveTask(String url, JSONObject object, Activity activity, LoadingDialog dialog,
                boolean flag) {
        this.url = url;
        this.object = object;
        this.activity = activity;
        this.dialog = dialog;
        this.flag = flag;
    }

    public void run() {
        try {
            HttpURLConnection connection = null;
            try {
                connection = HttpMethod.HEAD.openConnection(RequestBuilder.head().setUrl(this.url));
                connection.setInstanceFollowRedirects(false);
                String headerField = connection.getHeaderField("Location");
                // A failed request leaves the url unchanged, and the download still proceeds.
                this.object.put("url", (TextUtils.isEmpty(headerField) || !headerField.contains(".apk"))
                        ? this.url : headerField);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Throwable throwable) {
            this.activity.runOnUiThread(new ResolveCallback(this));
            throw throwable;
        }
        this.activity.runOnUiThread(new ResolveCallback(this));
    }
}
