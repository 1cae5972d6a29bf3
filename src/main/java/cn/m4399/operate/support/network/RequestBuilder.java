/*
 * Collects the method, URL, query parameters, form body and headers for one HTTP call, then hands
 * itself to an executor. get, head and post create it with default headers, and the setters return
 * the builder for chaining. buildUrl resolves the URL through the shared domain-recovery stack and
 * appends the query string. sendAsync and sendAs queue the request on Volley, while executeSync
 * and executeAs return their result directly via HttpExecutor.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestBuilder {
    /**
     * Set by enableLogging. When true, the request, the response body and errors are logged.
     */
    boolean verbose;
    /**
     * On by default, which makes buildUrl pass the URL through DomainRecovery.resolveUrl.
     */
    boolean encodeUrl = true;

    final HttpMethod method;
    final RequestHeaders headers;

    String url;
    Map<String, String> queryParams;
    Map<String, String> body;

    protected RequestBuilder(HttpMethod method) {
        this.method = method;
        this.headers = RequestHeaders.defaultHeaders();
    }

    /**
     * Returns the map it wrote into, creating one when given null, so callers must keep the return
     * value. Empty or null keys are skipped, and a null or empty value is stored as "".
     */
    static Map<String, String> putParam(Map<String, String> params, String key, String value) {
        if (params == null) {
            params = new HashMap<>();
        }
        if (!TextUtils.isEmpty(key)) {
            params.put(key, TextUtils.isEmpty(value) ? "" : value);
        }
        return params;
    }

    /**
     * Entries from sources overwrite equal keys in targetMap. A null sources leaves targetMap
     * unchanged.
     */
    static Map<String, String> mergeMap(Map<String, String> targetMap, Map<String, String> sources) {
        if (targetMap == null) {
            targetMap = new HashMap<>();
        }
        if (null != sources) {
            targetMap.putAll(sources);
        }
        return targetMap;
    }

    /**
     * Builds a JSON-style string of the body for logging. Digit-only values are written bare and
     * all others are quoted: a body holding name=a and id=42 yields "name":"a" and "id":42. A null
     * or empty body gives {}.
     */
    private static String bodyJson(RequestBuilder request) {
        Map<String, String> json = request.body;
        if (json == null) {
            return "{}";
        }
        Iterator<Map.Entry<String, String>> it = json.entrySet().iterator();
        if (!it.hasNext()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        while (true) {
            Map.Entry<String, String> e = it.next();
            String value = e.getValue();
            if (TextUtils.isEmpty(value)) {
                value = "\"\"";
            } else if (!TextUtils.isDigitsOnly(value)) {
                value = '"' + value + '"';
            }
            sb.append('"');
            sb.append(e.getKey());
            sb.append('"');
            sb.append(':');
            sb.append(value);

            if (!it.hasNext()) {
                return sb.append('}').toString();
            }
            sb.append(',').append(' ');
        }
    }

    public static RequestBuilder get() {
        return new RequestBuilder(HttpMethod.GET);
    }

    public static RequestBuilder head() {
        return new RequestBuilder(HttpMethod.HEAD);
    }

    public static RequestBuilder post() {
        return new RequestBuilder(HttpMethod.POST);
    }

    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder setEncodeUrl(boolean encodeUrl) {
        this.encodeUrl = encodeUrl;
        return this;
    }

    /**
     * Overwrites url with the resolved form, so later reads of url, such as the executors' error
     * reports, see the resolved address. Query parameters are appended only to the returned
     * string, never to url.
     */
    public String buildUrl() {
        if (encodeUrl) {
            this.url = NetworkClient.getHttpStack().resolveUrl(url);
        }
        return HttpMethod.appendParams(url, this.queryParams);
    }

    public RequestBuilder addParam(String key, String value) {
        this.queryParams = putParam(queryParams, key, value);
        return this;
    }

    public RequestBuilder addParams(Map<String, String> params) {
        this.queryParams = mergeMap(queryParams, params);
        return this;
    }

    String contentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /**
     * Unlike addParam, a null value drops the entry, while an empty value is stored as "".
     */
    public RequestBuilder addBodyParam(String key, String value) {
        if (!TextUtils.isEmpty(key) && null != value) {
            this.body = putParam(body, key, value);
        }
        return this;
    }

    public RequestBuilder addBodyParams(Map<String, String> params) {
        this.body = mergeMap(body, params);
        return this;
    }

    public Map<String, String> getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers.getHeaders();
    }

    /**
     * verbose becomes true only when the given logger accepts FINER, and it is recomputed on every
     * call.
     */
    public RequestBuilder enableLogging(Logger logger) {
        this.verbose = logger.isLoggable(Level.FINER);
        return this;
    }

    /**
     * Only POST requests have their body included in the log.
     */
    public void logRequest() {
        if (verbose) {
            String fullUrl = buildUrl();
            HashMap<String, String> headers = this.headers.getHeaders();
            if (method.equals(HttpMethod.POST)) {
                NetworkClient.logger.debug("{0} {1}\n\tHeaders:{2}\n \tBody: {3}",
                        method.verb, fullUrl, headers, bodyJson(this));
            } else {
                NetworkClient.logger.debug("{0} {1}\n\tHeaders:{2}", method.verb, fullUrl, headers);
            }
        }
    }

    public int getMethodCode() {
        return method.code();
    }

    public void sendAsync(ResultCallback<Response> callback) {
        new ResponseExecutor().execute(this, callback);
    }

    public <T extends ResponseParser> void sendAs(Class<T> responseClass, ResultCallback<T> callback) {
        new ApiExecutor().execute(this, responseClass, callback);
    }

    /**
     * Both the response and any error are discarded.
     */
    public void sendAndForget() {
        sendAsync(new ResultCallback<Response>() {
            @Override
            public void onResult(Result<Response> result) {
                // No op.
            }
        });
    }

    public Response executeSync() {
        return new HttpExecutor().execute(this);
    }

    /**
     * Applies the same parseResult rules as sendAs, but the status passed on is whatever apiCode
     * HttpExecutor set on the Response.
     */
    public <T extends ResponseParser> Result<T> executeAs(Class<T> responseClass) {
        return new HttpExecutor().execute(this).parseAs(responseClass);
    }
}
