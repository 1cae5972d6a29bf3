/*
 * Downloads one file over HttpURLConnection on an AsyncTask worker thread, resuming a partly
 * written file when the server allows it. doInBackground takes the URL, the output path and an
 * optional MD5. probeContentLength first follows 301/302 replies with HEAD requests to find the
 * final URL and size. A ranged GET then appends to or rewrites the file while publishing progress.
 * resolvedUrl and contentLength are set by the probe and read by the download, so the probe must
 * run first. The Result reaches the listener through onPostExecute, and progress reaches it
 * through onStart and onProgress.
 */
package cn.m4399.operate.m6.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.util.Listener;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.support.network.RequestHeaders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FileDownloadTask extends AsyncTask<String, Long, Result<Void>> {
    private final Listener<Void> listener;
    private final Map<String, String> headers;

    private String resolvedUrl;
    private long contentLength = 0;

    public FileDownloadTask(Listener<Void> listener) {
        this(listener, null);
    }

    public FileDownloadTask(Listener<Void> listener,
                            Map<String, String> headers) {
        this.listener = listener;
        this.headers = headers;
    }

    /**
     * Redirects are off so probeContentLength can follow them itself and remember the final URL.
     * The empty Accept-Encoding asks for uncompressed bytes, so byte counts match Content-Length
     * and the Range offsets. Only the connect timeout is set here; the GET adds a read timeout.
     */
    private HttpURLConnection openConnection(String uri) throws IOException {
        URL url = new URL(uri);

        // HTTPS connections keep the default hostname verification.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setConnectTimeout(30 * 1000);
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Accept-Encoding", "");
        connection.setRequestProperty("User-Agent", RequestHeaders.buildUserAgent());
        connection.setInstanceFollowRedirects(false);

        return connection;
    }

    private boolean probeContentLength(String uri) {
        boolean found;
        HttpURLConnection connection = null;

        try {
            connection = openConnection(uri);
            connection.setRequestMethod("HEAD");

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                resolvedUrl = uri;
                // A missing or non-numeric Content-Length throws here, and the catch turns that
                // into false.
                contentLength = Long.parseLong(connection.getHeaderField("Content-Length"));
                found = true;
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                // Each hop recurses with the Location URL, so resolvedUrl ends as the URL that
                // answered 200.
                resolvedUrl = connection.getHeaderField("Location");

                found = !TextUtils.isEmpty(resolvedUrl) && probeContentLength(resolvedUrl);
            } else {
                found = false;
            }
        } catch (Exception e) {
            found = false;

            Support.log.error("Get file content length failed: {0}, {1}",
                    uri, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return found;
    }

    @Override
    protected Result<Void> doInBackground(String... args) {
        // An existing file's length becomes the resume offset, e.g. 4000 bytes already on disk.
        long finished = 0L;

        // args[1]: output file; args[2]: MD5 of file;
        File file = new File(args[1]);
        if (file.exists()) {
            finished = file.length();
        }

        boolean headSuccess = probeContentLength(args[0]);

        Support.log.info("+++++++++: {0}, {1}, {2}, {3}",
                file, finished, resolvedUrl, contentLength);

        // A size of 0 counts as a failed probe. Result codes in this method are 3 for failure, -1
        // when the file is already complete, and 0 after a download.
        if (!headSuccess || 0 == contentLength) {
            return new Result<>(3, false,
                    ResUtils.getStringId("m4399_download_error_head"));
        }

        if (contentLength == finished) {
            return new Result<>(-1,
                    true, ResUtils.getStringId("m4399_download_success_already"));
        }

        InputStream inStream = null;
        FileOutputStream fileOut = null;
        try {
            HttpURLConnection connection = openConnection(resolvedUrl);

            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("GET");
            if (this.headers != null) {
                for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // E.g. 4000 bytes on disk out of 10000 asks for bytes=4000-10000. It is set after the
            // caller's headers, so it replaces any Range header they gave.
            connection.setRequestProperty("Range", "bytes=" + finished + "-" + contentLength);
            inStream = connection.getInputStream();

            // Only a 206 reply appends. Any other success rewrites the file from byte 0 and resets
            // the counter, so progress stays right when the server ignores Range.
            boolean partial = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!partial) {
                finished = 0L;
            }
            fileOut = new FileOutputStream(file, partial);

            /**
             * The size of a byte buffer used to read/write file
             */
            final int BUFFER_SIZE = 16 * 1024;
            byte[] buf = new byte[BUFFER_SIZE];

            int n;

            // The leading 0 makes onProgressUpdate call onStart. On a resume, the next update
            // jumps straight to the offset plus the first chunk.
            publishProgress(0L, contentLength);
            while ((n = inStream.read(buf)) != -1) {
                fileOut.write(buf, 0, n);
                finished += n;
                publishProgress(finished, contentLength);
            }

            if (Support.log.isDebugEnabled()) {
                Support.log.info("+++++++++: md5sum: {0}", Md5Utils.md5File(file));
            }

            // The MD5 check runs only when a third argument was given. On a mismatch the stream is
            // closed before the delete and set to null, so finally doesn't close it again.
            if (args.length == 3 && !Md5Utils.verify(args[1], args[2])) {
                fileOut.close();
                fileOut = null;
                if (!file.delete()) {
                    Support.log.error("Delete file failed: {0}", file);
                }
                return new Result<>(3, false,
                        ResUtils.getStringId("m4399_download_error_md5"));
            }

            return new Result<>(0,
                    true, ResUtils.getStringId("m4399_download_toast_success"));
        } catch (Exception e) {
            e.printStackTrace();

            Support.log.error("Download file failed: {0}, {1}",
                    resolvedUrl, e.getMessage());

            return new Result<>(3, false,
                    ResUtils.getStringId("m4399_download_error_io"));
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (IOException e) {
                Support.log.error("Close stream failed: {0}, {1}",
                        resolvedUrl, e.getMessage());
            }
        }
    }

    @Override
    protected void onPostExecute(Result<Void> result) {
        if (listener != null) {
            listener.onFinished(result);
        } else {
            Support.log.info("Download finished, but Downloader listener is null!");
        }
    }

    @Override
    protected void onProgressUpdate(Long... arg) {
        Long value = arg[0];
        if (Support.log.isDebugEnabled()) {
            // Debug logging fires only when the byte count is a multiple of 100.
            if (value % 100 == 0)
                Support.log.info("Downloading: {0}, {1}", value, arg[1]);
        }

        if (listener != null) {
            // A count of 0, published once before reading, signals the start; every other update
            // goes to onProgress.
            if (value == 0) {
                listener.onStart();
            } else {
                listener.onProgress(arg[0], arg[1]);
            }
        }
    }
}
