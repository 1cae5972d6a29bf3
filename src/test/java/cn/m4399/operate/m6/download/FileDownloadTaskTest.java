/*
 * Checks that FileDownloadTask resumes a partial file, against a file host built on the JDK
 * HttpServer. setUp starts LocalServer, saves the port it put in the local.server.port property,
 * then starts the file host on a free port and puts that port in the property so the tests' URLs
 * reach it; tearDown restores the saved value and stops the host. Each test writes the first 10
 * bytes of DATA, runs the task on the test thread and checks the result, the file's bytes and the
 * last progress value.
 */
package cn.m4399.operate.m6.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import local.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.util.Listener;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.Support;

/**
 * The file host here answers HEAD with the Content-Length and GET with the Range asked for, which
 * LocalServer's endpoints can't yet; every URL still goes through LocalServer's routing setting.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {
    /**
     * 36 ASCII bytes: ten digits and 26 letters.
     */
    private static final byte[] DATA = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII);
    private HttpServer files;
    private String port;
    /**
     * Collects progress from every download in a test; assertions read only its last entry.
     */
    private final List<Long> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Support.init(new Support.Options(RuntimeEnvironment.getApplication()));
        LocalServer.start();
        // Saved before it is overwritten below, so tearDown can put it back.
        port = System.getProperty("local.server.port");
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-length", String.valueOf(DATA.length));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                // A length of -1 tells HttpServer there is no body.
                exchange.sendResponseHeaders(200, -1);
            } else {
                String range = exchange.getRequestHeaders().getFirst("Range");
                // For "bytes=10-", the text between the six-character "bytes=" prefix and the dash
                // is "10".
                int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                // From offset 10 to the end gives 26 bytes.
                byte[] part = Arrays.copyOfRange(DATA, from, DATA.length);
                // Dropped so the only Content-length sent is the one sendResponseHeaders sets from
                // the part's length.
                exchange.getResponseHeaders().remove("Content-length");
                exchange.sendResponseHeaders(206, part.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(part);
                }
            }
            exchange.close();
        });
        files.start();
        // From here LocalServer's routing setting points at this host, as the class comment
        // describes.
        System.setProperty("local.server.port", String.valueOf(files.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        System.setProperty("local.server.port", port);
        files.stop(0);
    }

    private Result<Void> download(File file, String md5) {
        return download("https://files.example/game.bin", file, md5);
    }

    private Result<Void> download(String url, File file, String md5) {
        FileDownloadTask task = new FileDownloadTask(new Listener<Void>() {
            @Override
            public void onProgress(long... values) {
                progress.add(values[0]);
            }
        });
        // Runs the background work directly on the test thread, so the result is ready when it
        // returns.
        Result<Void> result = task.doInBackground(url, file.getAbsolutePath(), md5);
        // Idling the main looper delivers whatever the task posted there before progress is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void resumesPartialFileAndChecksMd5() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.bin");
        Files.write(file.toPath(), Arrays.copyOf(DATA, 10));

        // The task should ask from byte 10 and append the 26 bytes that come back, ending with all
        // 36.
        Result<Void> result = download(file, Md5Utils.md5Bytes(DATA));

        assertTrue(result.isSuccess());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // Progress ends at the full size, 36, not at the 26 bytes fetched.
        assertEquals(Long.valueOf(DATA.length), progress.get(progress.size() - 1));

        File bad = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.bin");
        Files.write(bad.toPath(), Arrays.copyOf(DATA, 10));
        // The bytes are checked against this digest; the test expects a failed result and the file
        // deleted.
        Result<Void> mismatch = download(bad, "00000000000000000000000000000000");
        assertFalse(mismatch.isSuccess());
        assertFalse(bad.exists());
    }

    @Test
    public void aHostIgnoringTheRangeRewritesThePartialFile() throws Exception {
        // This host answers every GET with the whole file (200), whatever Range was asked.
        files.createContext("/files.example/whole/", exchange -> {
            // Only HEAD gets a Content-length set here; GET answers 200 with all 36 bytes whatever
            // the Range.
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-length", String.valueOf(DATA.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, DATA.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(DATA);
                }
            }
            exchange.close();
        });
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "whole.bin");
        Files.write(file.toPath(), Arrays.copyOf(DATA, 10));

        // HttpServer picks the longest matching context, so this URL reaches the /whole/ handler
        // rather than the one at "/".
        Result<Void> result = download("https://files.example/whole/game.bin", file, Md5Utils.md5Bytes(DATA));

        // Writing the 200 body from the file's start gives exactly 36 bytes; appending after the
        // 10 kept bytes would have made 46.
        assertTrue(result.isSuccess());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals(Long.valueOf(DATA.length), progress.get(progress.size() - 1));
    }
}
