/*
 * Holds a shared download config and drives downloading and installing an APK from its address.
 * init parses the config into a static field used by every instance, and resolveDownloadUrl then
 * replaces the address with its redirect target in the background. The download methods look up
 * the task for that address, set its package name and pass it to checkAndDownload.
 * checkAndDownload installs a finished file, reports a running download, or opens a
 * DownloadDialog. Every entry point returns early until init has received a non-null config.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.m6.download.DownloadHandler;
import cn.m4399.operate.m6.download.DownloadTask;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GameBoxDownloader {
    /**
     * Static, so one init serves all instances; it stays null until init gets non-null JSON.
     */
    private static ThemeConfig config;

    public static ThemeConfig getConfig() {
        return config;
    }

    public void init(JSONObject config) {
        if (null == config) return;

        GameBoxDownloader.config = new ThemeConfig();
        GameBoxDownloader.config.parse(config);
    }

    public void resolveDownloadUrl() {
        if (null == config || TextUtils.isEmpty(config.apkDownloadUrl)) {
            return;
        }
        // Resolve the download url of GameCenter.
        new UrlResolveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.apkDownloadUrl);
    }

    /**
     * Uses the configured address itself as the dialog location, with a trace built from one
     * string resource.
     */
    public void downloadDefault(Activity activity, boolean installImmediately, int featureRes) {
        if (null == config) return;

        String featureText = new TraceBuilder().add(ResUtils.getString(featureRes)).build();
        downloadWithReport(activity, config.apkDownloadUrl, installImmediately, featureText);
    }

    /**
     * The task always comes from the configured address; location is passed only to the dialog
     * config.
     */
    public void downloadWithReport(Activity activity, String location, boolean installImmediately,
                                   String featureText) {
        if (null == config) return;

        DownloadTask task = DownloadHandler.getTaskFor(config.apkDownloadUrl);
        task.setPackageName("com.m4399.gamecenter");

        checkAndDownload(activity, task, location, installImmediately, featureText);
    }

    public void downloadGameCenter(Activity activity, String location, boolean installImmediately,
                                   int featureRes) {
        if (null == config) return;

        String featureText = new TraceBuilder().add(ResUtils.getString(featureRes)).build();
        DownloadTask task = DownloadHandler.getTaskFor(config.apkDownloadUrl);
        task.setPackageName("com.m4399.gamecenter");

        checkAndDownload(activity, task, location, installImmediately, featureText);
    }

    private void checkAndDownload(final Activity activity, final DownloadTask task,
                                  final String location, final boolean installImmediately,
                                  final String featureText) {
        // Stored in the shared dialog config before the status check, and kept there for later
        // calls.
        config.downloadDialog.url = location;
        new DownloadHandler() {
            @Override
            protected void onTaskReady(final DownloadTask task) {
                // 2: running, 8: finished
                switch (getTaskFor(task.getUrl()).getStatusChecked(installImmediately)) {
                    case 2:
                        ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_running"));
                        break;
                    case 8:
                        // A finished task whose file has been removed is treated like one not yet
                        // downloaded and falls through to open the dialog.
                        if (new File(task.getFilePath()).exists()) {
                            if (AppUtils.installApk(task.getFilePath())) {
                                ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_success"));
                            } else {
                                ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_open_file"));
                            }
                            break;
                        }
                        // fall through when the downloaded file is gone
                    default:
                        (new DownloadDialog(activity, task, installImmediately, featureText)).show();
                        break;
                }
            }
        }.startDownload(task.getUrl());
    }

    /**
     * Runs on the thread pool: a HEAD request that does not follow redirects reads the Location
     * header. A blank header keeps the original address, and an error yields an empty string,
     * which leaves the config unchanged.
     */
    @SuppressLint("StaticFieldLeak")
    private class UrlResolveTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                connection = HttpMethod.HEAD.openConnection(RequestBuilder.head().setUrl(params[0]));

                connection.setInstanceFollowRedirects(false);
                String location = connection.getHeaderField("Location");
                params[0] = !TextUtils.isEmpty(location) ? location : params[0];

                return params[0];
            } catch (Exception e) {
                ActionHandler.logger.warn("get gamebox download url failed {0}", e.getMessage());
                e.printStackTrace();
                return "";
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String url) {
            if (TextUtils.isEmpty(url)) {
                return;
            }

            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }

            // Runs on the UI thread, so later downloads use the resolved address.
            config.apkDownloadUrl = url;
        }
    }
}
