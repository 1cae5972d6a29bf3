/*
 * Runs each GET on a cached thread pool held by the singleton. The worker opens the connection,
 * reads a 2xx body as UTF-8 text, and turns any other status or any exception into a RequestError.
 * It then posts exactly one of onSuccess or onError to the main thread through MainThread. The
 * pool adds threads for concurrent requests and reuses idle ones.
 */
package lib.common.kit.net;

import lib.common.kit.net.error.RequestError;
import lib.common.kit.util.MainThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET requests on a background thread; the answer reaches the callback on the main thread.
 */
public final class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void get(final String url, final RequestCallback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                RequestError error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Ten seconds for connecting and ten for each read. A timeout lands in the
                    // catch below as a RequestError.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    int code = conn.getResponseCode();
                    // Integer division keeps the status class: 204 gives 2 and is read, while 304
                    // gives 3 and becomes an error.
                    if (code / 100 != 2) {
                        error = new RequestError("HTTP " + code);
                    } else {
                        try (InputStream in = conn.getInputStream()) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[4096];
                            for (int n; (n = in.read(buf)) > 0; ) {
                                out.write(buf, 0, n);
                            }
                            body = out.toString(StandardCharsets.UTF_8.name());
                        }
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // A null exception message becomes the text "null" here.
                    error = new RequestError(String.valueOf(e.getMessage()));
                }
                // Final copies so the main-thread Runnable can capture them.
                final String response = body;
                final RequestError failure = error;
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onError(failure);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }
        });
    }
}
