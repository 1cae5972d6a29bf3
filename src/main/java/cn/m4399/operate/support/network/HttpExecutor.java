/*
 * Runs one HTTP request built by a RequestBuilder and turns the outcome into a Response. execute
 * opens the connection and passes the status through mapErrorCode, stopping early when the mapped
 * code is nonzero. Otherwise it copies the headers, asks shouldReadBody whether a body is
 * expected, and reads the body through openStream. Exceptions become distinct status codes, and
 * the stream, the connection and the buffer are all released in one finally block.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.util.io.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HttpExecutor {
    /**
     * When getInputStream throws, this falls back to the error stream so a body can still be read;
     * the result may be null if neither stream is available.
     */
    private InputStream openStream(HttpURLConnection conn) {
        InputStream is = null;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // Fall back to error stream
            is = conn.getErrorStream();
        }

        return is;
    }

    /**
     * Skips HEAD requests, informational 1xx statuses, 204 and 304, none of which carry a body;
     * for example, GET with 200 reads the body, but GET with 304 does not.
     */
    private static boolean shouldReadBody(int method, int status) {
        return method != HttpMethod.HEAD.getCode()
                && (100 > status || status >= HttpURLConnection.HTTP_OK)
                && status != HttpURLConnection.HTTP_NO_CONTENT
                && status != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * Only -1, 4xx and 5xx give a nonzero code, and 401 and 403 get their own code; for example,
     * 404 gives 182, while 200 or 302 gives 0 and lets execute continue.
     */
    private static int mapErrorCode(int errorCode) {
        int customCode;
        switch (errorCode) {
            case -1:
                customCode = 183;
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                customCode = 181;
                break;
            default:
                if (HttpURLConnection.HTTP_BAD_REQUEST <= errorCode && errorCode <= 499) {
                    customCode = 182;
                } else if (HttpURLConnection.HTTP_INTERNAL_ERROR <= errorCode && errorCode <= 599) {
                    customCode = 182;
                } else {
                    customCode = 0;
                }
                break;
        }
        return customCode;
    }

    public Response execute(RequestBuilder rb) {
        rb.logRequest();

        HttpURLConnection conn = null;

        try {
            conn = rb.method.openConnection(rb);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Failures in openConnection are swallowed above, so a null connection is the only signal
        // and gets its own status.
        if (conn == null) {
            return new Response().setStatusCode(184);
        }

        Response resp = new Response();
        InputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            int responseCode = conn.getResponseCode();
            int errorCode = mapErrorCode(responseCode);

            // Record http failure
            NetworkClient.getHttpStack().reportHttpError(rb.url, responseCode);

            if (errorCode != 0) {
                return resp.setStatusCode(errorCode).setHttpCode(responseCode);
            }

            // Read headers
            Map<String, String> headers = new HashMap<>();
            // Only the first value of each header is kept, and the null key that holds the status
            // line is skipped.
            Map<String, List<String>> headerFiels = conn.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headerFiels.entrySet()) {
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
            resp.setHeaders(headers).setHttpCode(responseCode);

            if (!shouldReadBody(rb.method.getCode(), responseCode)) {
                resp.setStatusCode(0).setSuccessful(true);
                resp.logResponse(rb.verbose);
                return resp;
            }

            // Read body
            is = openStream(conn);
            if (is == null) {
                return resp.setStatusCode(183);
            }

            os = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int byteCount;
            while ((byteCount = is.read(buffer)) != -1) {
                os.write(buffer, 0, byteCount);
            }
            // getContentLength returns -1 when the server sends no length.
            resp.setBody(os.toByteArray(), conn.getContentLength()).setSuccessful(true);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            resp.setStatusCode(184);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            resp.setStatusCode(187);
        } catch (IOException e) {
            e.printStackTrace();
            resp.setStatusCode(185);
        } finally {
            IoUtils.close(is);
            conn.disconnect();
            IoUtils.close(os);
        }

        resp.logResponse(rb.verbose);

        return resp;
    }
}
