/*
 * Background task that sends crash files found by CrashHandler to a report endpoint. Its
 * parameters are the directory, listing only .crash files, and the URL. Each file's raw bytes are
 * POSTed over HTTPS. Each file answered with status 200 is passed through publishProgress to
 * onProgressUpdate, which deletes it on the main thread. Files whose upload fails stay on disk and
 * are tried again the next time the task runs.
 */
package cn.m4399.operate.crash;

import android.os.AsyncTask;

import cn.m4399.operate.util.Support;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class CrashUploader extends AsyncTask<String, File, Void> {
    /**
     * Streams the file in 16 KB chunks and returns true only for a 200 response. Any IO error,
     * including connection failures, is logged and gives false.
     */
    private boolean uploadFile(String urlForFile, File file) {
        boolean res = false;
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // 构造URL
            conn = openConnection(urlForFile);
            // Obtaining the output stream opens the connection, so connection errors surface here.
            out = conn.getOutputStream();
            in = new DataInputStream(new FileInputStream(file));
            byte[] bufferOut = new byte[1024 * 16];
            int bytes;
            while ((bytes = in.read(bufferOut)) != -1) {
                out.write(bufferOut, 0, bytes);
            }
            // Reading the input stream completes the request. For error statuses HttpURLConnection
            // throws IOException here, and the result stays false.
            conn.getInputStream();
            res = conn.getResponseCode() == 200;
        } catch (IOException e) {
            Support.log.logErrorFormatted(
                    "Upload exception failed: {0}, {1}",
                    urlForFile,
                    e.getMessage());
        } finally {
            // One close failure skips the later closes in this block, and conn.disconnect may then
            // not run.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e2) {
                Support.log.logWarnFormatted(
                        "Close stream failed: {0}, {1}",
                        urlForFile,
                        e2.getMessage());
            }
        }
        return res;
    }

    /**
     * Returns an empty array for a missing directory. listFiles itself returns null when the path
     * is not a readable directory, which doInBackground checks for.
     */
    private File[] listCrashFiles(String parentDir) {
        File[] files;
        File dir = new File(parentDir);
        if (!dir.exists()) {
            Support.log.logErrorFormatted("Parent of exception files not exists: {0}", parentDir);
            return new File[0];
        }
        files = dir.listFiles(new FileFilter() {
            @Override public boolean accept(File file) {
                return file.getName().endsWith(".crash");
            }
        });
        return files;
    }

    // 一些特殊字符编码，这里默认格式是UTF-8
    private HttpsURLConnection openConnection(String urlForFile) throws IOException {
        URL url = new URL(urlForFile);
        // The cast only succeeds for https URLs; another scheme makes it throw ClassCastException,
        // which the IOException handler in uploadFile does not catch.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Connect and read each time out after 45 seconds.
        connection.setConnectTimeout(45 * 1000);
        connection.setReadTimeout(45 * 1000);
        connection.setRequestProperty("Charset", "UTF-8");
        // 允许输出
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/html");
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    /**
     * Uploads run one after another on the pool thread. Each success is queued for deletion before
     * the next file is sent.
     */
    @Override protected Void doInBackground(String... params) {
        File[] files = listCrashFiles(params[0]);
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (uploadFile(params[1], file)) {
                publishProgress(file);
            }
        }
        return null;
    }

    /**
     * Runs on the main thread once per successfully uploaded file, deleting the file so it is not
     * sent again.
     */
    @Override protected void onProgressUpdate(File... values) {
        boolean name = values[0].delete();
        Support.log.logErrorFormatted(
                "Delete exception record file {0} {1}",
                values[0].getAbsoluteFile(),
                name ? "success" : "failed");
    }
}
