/*
 * Holds one HTTP reply (status, headers, raw bytes and a success flag) filled in by the executors,
 * and turns JSON bodies into typed results. parseResult is shared with ApiExecutor: it creates the
 * caller's ResponseParser, lets it judge success from the status and the JSON, and builds a Result
 * whose code and message come from the JSON. getText decodes using the charset from Content-Type.
 * toJson parses that text only when the reply was marked successful.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.util.Instances;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    /**
     * Set through setHttpCode, separately from statusCode, and passed to the parser by parseAs.
     */
    private int apiCode;
    private int statusCode;
    private Map<String, String> headers;
    private boolean successful = false;

    private long contentLength = 0;
    private byte[] rawBody = new byte[0];

    /**
     * Pairs each failure code with its message string id, the same pairs that toErrorResult
     * returns. 188 is not listed.
     */
    public static final ParamMap<Integer, Integer> errorMessages = new ParamMap<Integer, Integer>()
            .with(181, ResUtils.getStringId("m4399_network_error_auth_failure"))
            .with(182, ResUtils.getStringId("m4399_network_error_client"))
            .with(184, ResUtils.getStringId("m4399_network_error_no_connection"))
            .with(183, ResUtils.getStringId("m4399_network_error_network"))
            .with(185, ResUtils.getStringId("m4399_network_error_parse"))
            .with(186, ResUtils.getStringId("m4399_network_error_server"))
            .with(187, ResUtils.getStringId("m4399_network_error_timeout"));

    /**
     * On success, the parser reads the "result" object when present, or else the whole JSON. The
     * Result then carries the JSON "code" (0 if absent) and "message" (default "success"). On
     * failure, a null or missing "code" becomes 188, so {"message":"x"} gives (188, false, "x"). A
     * null parser instance or null json gives 188 with the parse-error string id.
     */
    static <T extends ResponseParser> Result<T> parseResult(int apiCode,
                                                            JSONObject json,
                                                            Class<T> clazz) {
        T response = Instances.newInstance(clazz);
        if (null != response && null != json) {
            if (response.isSuccess(apiCode, json)) {
                JSONObject result = json.optJSONObject("result");
                response.parse(result != null ? result : json);
                return new Result<T>(json.optInt("code"), true,
                        json.optString("message", "success"), response);
            }
            String message = json.optString("message",
                    ResUtils.getString(ResUtils.getStringId("m4399_network_error_normal")));
            int code = !json.isNull("code") ? json.optInt("code") : 188;
            return new Result<T>(code, false, message);
        }
        return new Result<>(188, false, ResUtils.getStringId("m4399_network_error_parse"));
    }

    Response setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    Response setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    Response setSuccessful(boolean successful) {
        this.successful = successful;
        return this;
    }

    Response setBody(byte[] data, long contentLength) {
        this.rawBody = data;
        this.contentLength = contentLength;
        return this;
    }

    String getCharset() {
        String contentTypeValue = getContentType();
        if (contentTypeValue == null || TextUtils.isEmpty(contentTypeValue)) {
            return "UTF-8";
        }

        // Only the parts after the first ';' are scanned for charset=, so "text/html; charset=GBK"
        // yields "GBK". The name must be exactly lowercase "charset"; otherwise UTF-8 is returned.
        final String[] parameters = contentTypeValue.split(";", 0);
        for (int i = 1; i < parameters.length; i++) {
            final String[] tokens = parameters[i].trim().split("=", 0);
            if (tokens.length == 2 && tokens[0].equals("charset")) {
                return tokens[1];
            }
        }
        return "UTF-8";
    }

    private String getContentType() {
        if (headers != null) {
            // The lookup uses the exact key "Content-Type" as it appears in the headers map.
            String contentType = headers.get("Content-Type");
            if (!TextUtils.isEmpty(contentType)) {
                return contentType;
            }
        }
        return "";
    }

    Response setHttpCode(int apiCode) {
        this.apiCode = apiCode;
        return this;
    }

    /**
     * Returns null when the body is null or the charset name is unsupported.
     */
    public String getText() {
        try {
            return null == rawBody ? null :
                    new String(rawBody, getCharset());
        } catch (UnsupportedEncodingException error) {
            error.printStackTrace();
            return null;
        }
    }

    public final byte[] getBytes() {
        return rawBody;
    }

    public <T extends ResponseParser> Result<T> parseAs(Class<T> clazz) {
        return parseResult(apiCode, toJson(), clazz);
    }

    /**
     * Returns null for an unsuccessful response or a body that is not a JSON object, and
     * parseResult turns null into code 188.
     */
    public JSONObject toJson() {
        JSONObject json = null;
        if (isSuccessful()) {
            try {
                json = new JSONObject(getText());
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }
        return json;
    }

    public void logResponse(boolean verbose) {
        if (verbose) {
            // The body is left out of the log when Content-Type contains "image".
            if (getContentType().contains("image")) {
                NetworkClient.logger.debug("Response: {0} \n\tContent-length: {1}({2}) " +
                                "\n\tHeaders:{3}",
                        statusCode, contentLength, rawBody.length, headers);
            } else {
                NetworkClient.logger.debug("Response: {0} \n\tContent-length: {1}({2}) " +
                                "\n\tHeaders:{3} \n\tBody: {4}",
                        statusCode, contentLength, rawBody.length, headers, getText());
            }
        }
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public String toString() {
        return "Response{" +
                "mStatusCode=" + statusCode +
                ", mHeaders=" + headers +
                ", mContentLength=" + contentLength +
                '}';
    }

}
