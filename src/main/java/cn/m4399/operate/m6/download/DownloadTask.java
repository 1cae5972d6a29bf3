/*
 * Holds one download's URL, DownloadManager request id, expected file path, optional package name
 * and status, and starts the download. start queues a DownloadManager request into the external
 * files download subdirectory. It opens the URL in a view intent instead when the directory can't
 * be made, the service is missing or queueing throws. It then marks the task RUNNING and records
 * it in DownloadHandler.tasks. getStatusChecked adjusts the stored status for an installed package
 * or a vanished file, and DownloadHandler acts on that adjusted status.
 */
package cn.m4399.operate.m6.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.support.network.RequestHeaders;

import java.io.File;

public class DownloadTask {
    final String url;

    long requestId;
    String fileName;
    String filePath;
    String packageName;
    int status;

    DownloadTask(String url) {
        this.status = DownloadManager.STATUS_PENDING;
        this.url = url;
        this.fileName = url.substring(url.lastIndexOf('/') + 1);
        this.filePath = Support.getOptions().getDownloadDir() + File.separator + fileName;
    }

    /**
     * Returns -1 as the request id, since no DownloadManager request exists for this download.
     */
    private static long openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Support.getContext().startActivity(intent);
        return -1L;
    }

    /**
     * Returns the DownloadManager id of the queued request, or -1 from the view-intent fallback.
     */
    private static long enqueueDownload(String url, String fileName) {
        DownloadManager service = (DownloadManager) Support.getContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Sets the directory where this file will be written to. To specify a
        // file on internal storage, use getFilesDir() on the application's
        // Context.
        request.setDestinationInExternalFilesDir(Support.getContext(),
                File.separator + Support.getOptions().downloadSubDir + File.separator,
                fileName);
        request.setDescription(ResUtils.getString(ResUtils.getStringId("m4399_download_message_download_dir")));

        request.addRequestHeader("User-Agent", RequestHeaders.buildUserAgent());

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Network types available for downloads. Check manuals for more details.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        request.setVisibleInDownloadsUi(true);

        try {
            if (null != service) {
                return service.enqueue(request);
            } else {
                Support.log.info("DownloadManager invalid, use system intent instead");
                return openInBrowser(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // We must open the file in a explorer or a browser for downloading
            // automatically if DownloadManager has been forbidden.
            Support.log.info("Downloading by DownloadManager failed, use system intent instead");
            return openInBrowser(url);
        }
    }

    /**
     * The task is marked RUNNING and stored even after the view-intent fallback. A later request
     * for this URL therefore sees the running status while the entry keeps it.
     */
    public void start() {
        requestId = FileUtils.ensureDir(Support.getOptions().getDownloadDir())
                ? enqueueDownload(url, fileName)
                : openInBrowser(url);
        status = DownloadManager.STATUS_RUNNING;
        DownloadHandler.tasks.put(url, this);

        Support.log.info("Download start: {0}, {1}, {2}",
                url, requestId, fileName);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getStatus() {
        return getStatusChecked(false);
    }

    /**
     * An installed package (0) outranks any download status. A SUCCESSFUL status whose file is
     * null or missing is reported as PENDING without changing the stored field. Passing true skips
     * the package check.
     */
    public int getStatusChecked(boolean ignoreInstall) {
        // 0 means the package is already installed.
        if (!ignoreInstall && !TextUtils.isEmpty(packageName) && Checks.hasPackage(packageName)) {
            return 0;
        }

        // The file may be removed.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            if (filePath == null || !new File(filePath).exists()) {
                return DownloadManager.STATUS_PENDING;
            }
        }

        return status;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "UrlProjection{" +
                "url='" + url + '\'' +
                ", requestId=" + requestId +
                ", filepath='" + filePath + '\'' +
                ", pkgName='" + packageName + '\'' +
                ", status=" + status +
                '}';
    }
}
