/*
 * Downloads the external implementation APK to its workspace path on whatever thread runs it,
 * resuming a partial file when possible. run first reuses an existing file whose MD5 matches,
 * otherwise asks for the size with a HEAD request, then issues a ranged GET from the bytes already
 * on disk and checks the finished file's MD5. Outcomes go to the callback as code 0 with success
 * or code 3 with failure. contentLength is shared state written by fetchContentLength and read by
 * run, so the HEAD must come first.
 */
package cn.m4399.operate.dll;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.util.io.IoUtils;
import cn.m4399.operate.dll.DllVersionChecker.ExternalDescriptor;
import cn.m4399.operate.support.network.RequestHeaders;

class DllDownloader implements Runnable {
    private final ExternalDescriptor descriptor;
    private final ResultCallback<Void> callback;
    /**
     * Stays 0 unless a HEAD request returns 200 with a parseable Content-Length.
     */
    private long contentLength = 0L;

    public DllDownloader(ExternalDescriptor descriptor, ResultCallback<Void> callback) {
        this.descriptor = descriptor;
        this.callback = callback;
    }

    /**
     * Redirects are not followed, so a 3xx answer counts as a non-200 response rather than being
     * chased.
     */
    private HttpURLConnection createConnection(String url) throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection conn;
        if (urlObj.getProtocol().equalsIgnoreCase("HTTPS")) {
            conn = (HttpsURLConnection) urlObj.openConnection();
        } else {
            conn = (HttpURLConnection) urlObj.openConnection();
        }

        conn.setConnectTimeout(30_000);
        conn.setRequestProperty("Charset", "UTF-8");
        // An empty Accept-Encoding asks for the unencoded body, so byte counts match
        // Content-Length and the ranges used for resuming.
        conn.setRequestProperty("Accept-Encoding", "");
        conn.setRequestProperty("User-Agent", RequestHeaders.buildUserAgent());
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    /**
     * Returns true only for a 200 answer; a missing Content-Length makes parseLong(null) throw,
     * which is caught and yields false.
     */
    private boolean fetchContentLength(String url) {
        boolean result = false;
        try {
            HttpURLConnection conn = createConnection(url);
            conn.setRequestMethod("HEAD");
            int resCode = conn.getResponseCode();
            if (resCode == 200) {
                String length = conn.getHeaderField("Content-Length");
                this.contentLength = Long.parseLong(length);
                result = true;
            }
            conn.disconnect();
        } catch (Exception e) {
            DllLoader.log.error("Get file content length failed: {0}, {1}", url, e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void run() {
        String url = descriptor.artUrl;
        String dst = descriptor.getImplApkPath();
        String hash = descriptor.artMd5;

        File file = new File(dst);

        long downloaded = 0L;
        // A missing file gets its parent prepared, a complete file with the right hash finishes at
        // once, and any other existing file is treated as a partial download to resume.
        if (!file.exists()) {
            FileUtils.prepare(dst);
        } else if (Md5Utils.verify(dst, hash)) {
            callback.onResult(new Result<>(0, true,
                "check downloaded apk success and apply it"));
            return;
        } else {
            downloaded = file.length();
        }

        boolean gotSize = fetchContentLength(url);
        DllLoader.log.info("+++++++++: {0}, {1}, {2}, {3}", file, downloaded, url,
            contentLength);
        // A size of zero is also rejected, since nothing could be fetched or verified.
        if (!gotSize || contentLength == 0L) {
            callback.onResult(new Result<>(3, false,
                "get header of external dll failed"));
            return;
        }

        InputStream in = null;
        FileOutputStream fos = null;
        try {
            HttpURLConnection conn = createConnection(url);
            conn.setReadTimeout(30_000);
            conn.setRequestMethod("GET");
            // Resume from the bytes already on disk.
            conn.setRequestProperty("Range", "bytes=" + downloaded + "-" + contentLength);

            in = conn.getInputStream();
            // Appends only when the server answers 206 Partial Content; a plain 200 sends the
            // whole body, so the file is overwritten from the start.
            fos = new FileOutputStream(file, conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
            byte[] buf = new byte[16384];
            int res;
            while ((res = in.read(buf)) != -1) {
                fos.write(buf, 0, res);
            }
            // The hash is computed over the whole file, which checks that the resumed and new
            // bytes joined correctly.
            boolean check = Md5Utils.verify(dst, hash);
            Result result = check
                ? new Result<>(0, true,
                "download and check md5 of external dll success")
                : new Result<>(3, false,
                "check md5 of external dll failed");
            callback.onResult(result);
        } catch (Exception e) {
            // Deleting the file on any error makes the next run download from byte 0 instead of
            // resuming a possibly corrupt file.
            DllLoader.log.error("Download file failed: {0}, {1}, rm local file {2}", url,
                e.getMessage(), file.delete());
            e.printStackTrace();
            callback.onResult(new Result<>(3, false, e.getMessage()));
        } finally {
            // Both streams are closed on every path, including early failures where they are still
            // null.
            IoUtils.close(in);
            IoUtils.close(fos);
        }
    }
}
