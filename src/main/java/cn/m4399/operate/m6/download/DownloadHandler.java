/*
 * Starts and tracks file downloads through the platform DownloadManager. Requests from a WebView
 * download callback or the two start methods build a DownloadTask and go through onTaskReady.
 * onTaskReady swaps in any task already kept in the shared static tasks map for that URL, then
 * shows a toast, starts the download or installs the finished APK, depending on the task's status.
 * A task enters the map only when it starts. The completion receiver, which register installs,
 * then refreshes the status and file path of every mapped task.
 */
package cn.m4399.operate.m6.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This handler manages the downloading progress with {@link DownloadManager}.
 */
public class DownloadHandler implements DownloadListener {
    /**
     * DownloadTask.start puts each started task here under its URL, and a later start for the same
     * URL replaces the entry. Insertion order sets the order in which the receiver visits tasks.
     */
    static final Map<String, DownloadTask> tasks = new LinkedHashMap<>();

    /**
     * Returns the tracked task for the URL or, if there is none, a fresh PENDING task that is not
     * added to the map.
     */
    public static DownloadTask getTaskFor(String url) {
        DownloadTask task = tasks.get(url);
        return task != null ? task : new DownloadTask(url);
    }

    /**
     * The package name is set only on a new task; a tracked task keeps the package name it already
     * had.
     */
    public static DownloadTask taskWithPackage(String url, String pkgName) {
        DownloadTask task = tasks.get(url);
        if (task == null) {
            task = new DownloadTask(url);
            task.setPackageName(pkgName);
        }
        return task;
    }

    /**
     * Register a download completion receiver to the application context.
     *
     * @param context Register the receiver to the context.
     */
    public static void register(Context context) {
        // On API 33 and later the receiver is registered as exported, so the completion broadcast
        // from the download service can reach it. Each call registers another receiver.
        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        if (Build.VERSION.SDK_INT >= 33) {
            context.getApplicationContext().registerReceiver(new CompletionReceiver(), filter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(new CompletionReceiver(), filter);
        }

    }

    private static class CompletionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager service = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Every completion broadcast rescans all tracked tasks, not only the finished download
            // id, so unfinished tasks also get their current status.
            for (Map.Entry<String, DownloadTask> item : tasks.entrySet()) {
                DownloadTask task = item.getValue();

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(task.requestId);

                Cursor cursor = service.query(query);
                // If there is no row for this id, the task's status and path stay as they were;
                // the cursor is still closed on this path.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    continue;
                }
                // Get the status of the downloaded file
                task.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                // Get the path of the downloaded file
                String filename;
                // Above API 23 the path part of the local URI column is used; older versions read
                // the local filename column. A null result keeps the path set in the task's
                // constructor.
                if (Build.VERSION.SDK_INT > 23) {
                    String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    filename = (url != null) ? Uri.parse(url).getPath() : null;
                } else {
                    filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                }
                cursor.close();

                if (filename != null) {
                    task.filePath = filename;
                    // Keeps only the last path segment, e.g. /sdcard/x/game.apk gives game.apk.
                    task.fileName = filename.substring(filename.lastIndexOf('/') + 1);
                }

                Support.log.info("Receive download completed: {0}", task);
            }
        }
    }

    /**
     * The tracked task wins over the argument, so the argument's package name is dropped when the
     * URL is already tracked. Status 0 from getStatus means the package is installed. A SUCCESSFUL
     * task whose file is missing comes back as PENDING and falls into default, which restarts the
     * download.
     */
    protected void onTaskReady(DownloadTask task) {
        DownloadTask tracked = tasks.get(task.url);
        if (tracked != null) {
            task = tracked;
        }
        int status = task.getStatus();
        switch (status) {
            case DownloadManager.STATUS_RUNNING:
                ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_running"));
                break;
            default:
                task.start();
                ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_pending"));
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // If installApk returns false, the user is told to open the file instead. If the
                // file vanished after the status check, the download restarts.
                if (new File(task.filePath).exists()) {
                    if (AppUtils.installApk(task.filePath)) {
                        ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_success"));
                    } else {
                        ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_open_file"));
                    }
                } else {
                    ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_pending"));

                    task.start();
                }
                break;
            case 0:
                ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_install_already"));
                break;
        }
    }

    /**
     * Start downloading with the {@link DownloadManager}.
     *
     * @param url The url which points to a file that will be downloaded.
     */
    public void startDownload(String url) {
        onTaskReady(new DownloadTask(url));
    }

    /**
     * Start downloading with the {@link DownloadManager} and a package name to
     * verify the download url is for that package.
     *
     * @param url     The url which points to a file that will be downloaded.
     * @param pkgName The package name which to identify the file downloaded.
     */
    public void startDownloadWithPackage(String url,
                                         String pkgName) {
        DownloadTask task = new DownloadTask(url);
        task.setPackageName(pkgName);
        onTaskReady(task);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        startDownload(url);
    }
}
