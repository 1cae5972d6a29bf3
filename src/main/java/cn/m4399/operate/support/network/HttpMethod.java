/*
 * Pairs each supported verb with Volley's method code and opens an HttpURLConnection for a
 * RequestBuilder, writing the builder's body as a form for POST.
 */
package cn.m4399.operate.support.network;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Request methods, with the codes of Volley's Request.Method.
 */
public enum HttpMethod {
    GET(0, "GET"), POST(1, "POST"), HEAD(4, "HEAD");

    private final int code;
    public final String verb;

    HttpMethod(int code, String verb) {
        this.code = code;
        this.verb = verb;
    }

    public int code() {
        return code;
    }

    public int getCode() {
        return code;
    }

    static String appendParams(String url, Map<String, String> params) {
        // Null or empty params leave the url untouched.
        if (params == null || params.isEmpty()) {
            return url;
        }
        // Uri.Builder percent-encodes keys and values: for a map holding a=1 and b="x y",
        // appendParams("", map) gives "?a=1&b=x%20y".
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }

    /**
     * Opens the connection with the builder's url, headers and, for POST, its form body.
     */
    public HttpURLConnection openConnection(RequestBuilder rb) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(rb.buildUrl()).openConnection();
        conn.setRequestMethod(verb);
        // Connecting and reading each time out after 15 seconds.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        for (Map.Entry<String, String> e : rb.getHeaders().entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue());
        }
        if (this == POST) {
            conn.setDoOutput(true);
            // Set after the builder's headers, so it replaces any Content-Type among them.
            conn.setRequestProperty("Content-Type", rb.contentType());
            String body = appendParams("", rb.getBody());
            // Reusing appendParams for the body leaves a leading "?" that is cut off, giving
            // "a=1&b=x%20y"; an empty body writes no bytes.
            byte[] bytes = (body.startsWith("?") ? body.substring(1) : body).getBytes("UTF-8");
            OutputStream os = null;
            try {
                // Getting the output stream connects and sends the request; for GET and HEAD that
                // happens only when the caller first reads the response.
                os = conn.getOutputStream();
                os.write(bytes);
                os.close();
            } catch (IOException e) {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
                // On a failed write, the stream is closed and the connection dropped before the
                // error is rethrown, so the caller gets no connection to clean up.
                conn.disconnect();
                throw e;
            }
        }
        return conn;
    }
}
