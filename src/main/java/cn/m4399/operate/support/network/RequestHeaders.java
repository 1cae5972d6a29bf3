/*
 * Holds one request's header map, starting with a User-Agent assembled from the system agent
 * string plus configured segments. RequestBuilder exposes the live map through getHeaders, and the
 * executors copy it before handing it to Volley.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.util.Support;

import java.util.HashMap;
import java.util.List;

/**
 * Builder to create the headers of HTTP header for a http request.
 */
public class RequestHeaders {

    private HashMap<String, String> headers;

    static RequestHeaders defaultHeaders() {
        RequestHeaders headers = new RequestHeaders();
        headers.headers = new HashMap<>();
        return headers.addHeader("User-Agent", buildUserAgent());
    }

    /**
     * Type-0 segments are prepended and all others appended, in list order. For example, base A
     * with segments (0,P), (1,S), (0,Q) goes A → "P A" → "P A S" → "Q P A S".
     */
    public static String buildUserAgent() {
        String userAgent = System.getProperty("http.agent");

        List<UserAgentSegment> documents = Support.getOptions().networkItems;
        if (documents != null && documents.size() > 0) {
            for (UserAgentSegment doc : documents) {
                // Segments of type 0 go in front, all others are appended
                if (doc.type == 0) {
                    userAgent = doc.value + " " + userAgent;
                } else {
                    userAgent = userAgent + " " + doc.value;
                }
            }
        }
        return userAgent;
    }

    public RequestHeaders addHeader(String name, String value) {
        // The map returned by putParam is not kept, so this relies on headers already existing, as
        // defaultHeaders sets up.
        RequestBuilder.putParam(headers, name, value);
        return this;
    }

    HashMap<String, String> getHeaders() {
        return headers;
    }
}
