/*
 * Sends a RequestBuilder through the shared Volley queue and turns the reply into a typed result
 * for a callback. execute logs the request and queues an ApiRequest. On the network thread,
 * parseNetworkResponse decodes the body into a JSONObject and records the status code.
 * deliverResponse then hands both to Response.parseResult, which builds the caller's
 * ResponseParser type. Any Volley failure, including a body that is not JSON, goes to the error
 * listener, which maps the error class to a numbered failure via toErrorResult and reports the
 * HTTP status to the domain-recovery stack.
 */
package cn.m4399.operate.support.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiExecutor {

    /**
     * NetworkClient.queue stays null until NetworkClient.init or initWithHosts has run. logRequest
     * runs before the ApiRequest is built, and when logging is on both of them call buildUrl.
     */
    public <T extends ResponseParser> void execute(
            final RequestBuilder request, Class<T> responseClass,
            final ResultCallback<T> callback) {
        request.logRequest();

        ApiRequest<T> stringRequest = new ApiRequest<T>(request, responseClass, callback);
        NetworkClient.queue.add(stringRequest);
    }

    /**
     * The parsed type is the raw JSONObject. Conversion into T waits until delivery, so it can use
     * the status code captured during parsing.
     */
    private static class ApiRequest<T extends ResponseParser> extends Request<JSONObject> {

        final RequestBuilder request;
        final Class<T> responseClass;
        final ResultCallback<T> callback;
        /**
         * Written in parseNetworkResponse and read in deliverResponse. Volley parses before it
         * delivers, so the value read is this response's status.
         */
        int statusCode;

        ApiRequest(final RequestBuilder request,
                   final Class<T> responseClass,
                   final ResultCallback<T> callback) {
            // The super constructor fixes the method and URL here, calling buildUrl, which may
            // rewrite request.url. The error listener runs in place of deliverResponse, and the
            // callback gets a failure Result. The status is reported only when the server
            // answered, because errors such as timeouts or no connection carry no networkResponse.
            super(request.getMethodCode(), request.buildUrl(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onResult(new Result<>(toErrorResult(request.verbose, error)));
                    if (null != error.networkResponse) {
                        NetworkClient.getHttpStack().reportHttpError(request.url, error.networkResponse.statusCode);
                    }
                }
            });
            this.request = request;
            this.responseClass = responseClass;
            this.callback = callback;

            // The shared policy gives a 15-second timeout and no retries.
            setRetryPolicy(NetworkClient.retryPolicy);
        }

        @Override
        protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString;
                // Method code 4 is treated as having an empty JSON body
                if (request.getMethodCode() == 4) {
                    jsonString = "{}";
                } else {
                    // The charset comes from the Content-Type header, with UTF-8 used when none is
                    // declared.
                    jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                }
                if (request.verbose) {
                    NetworkClient.logger.debug("Response: {0}, \n\tContent-length: {1} " +
                                    "\n\tHeaders:{2} \n\tBody: {3}",
                            response.statusCode, jsonString.length(), response.headers, jsonString);
                }
                statusCode = response.statusCode;
                // An empty or non-JSON body makes the JSONObject constructor throw. That becomes a
                // ParseError, so the caller receives code 185 from toErrorResult instead of a
                // delivered response.
                return com.android.volley.Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return com.android.volley.Response.error(new ParseError(e));
            } catch (JSONException je) {
                return com.android.volley.Response.error(new ParseError(je));
            }
        }

        /**
         * Runs on Volley's delivery thread. When callback is null, the response is dropped without
         * being parsed.
         */
        @Override
        protected synchronized void deliverResponse(JSONObject response) {
            if (null != callback) {
                Result<T> result = Response.parseResult(statusCode, response, responseClass);
                callback.onResult(result);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns a copy, so changes made to the returned map do not reach the builder's
            // header map.
            return new HashMap<>(request.getHeaders());
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley form-encodes this map as the body for POST-style methods. A null or empty map
            // gives no body.
            return request.getBody();
        }
    }

    /**
     * The order of the instanceof chain matters. In Volley, NoConnectionError is a subclass of
     * NetworkError and ClientError is a subclass of ServerError, so each subclass is tested before
     * its parent. Moving NetworkError first would turn every no-connection failure from 184 into
     * 183. Any unlisted type, including a plain VolleyError, gets 188.
     */
    static Result<?> toErrorResult(boolean verbose, VolleyError error) {
        error.printStackTrace();

        NetworkResponse networkResponse = error.networkResponse;
        String jsonString = null;
        if (verbose) {
            if (networkResponse != null) {
                try {
                    // Decoding failures while logging are swallowed, so logging never prevents the
                    // error Result from being built.
                    jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
                    NetworkClient.logger.debug("\nVolleyError: {0}, \n\tContent-length: {1} " +
                                    "\n\tNetworkTime(ms): {2} \n\tHeaders:{3} \n\tBody: {4}",
                            networkResponse.statusCode, jsonString.length(), error.getNetworkTimeMs(),
                            networkResponse.headers, jsonString);
                } catch (Exception e) {
                    // Do nothing
                }
            } else {
                NetworkClient.logger.debug("VolleyError: NetworkTime {0} ms",
                        error.getNetworkTimeMs());
            }
        }

        if (error instanceof AuthFailureError) {
            return new Result<>(181, false,
                    ResUtils.getStringId("m4399_network_error_auth_failure"));
        } else if (error instanceof ClientError) {
            return new Result<>(182, false, ResUtils.getStringId("m4399_network_error_client"));
        } else if (error instanceof NoConnectionError) {
            return new Result<>(184, false,
                    ResUtils.getStringId("m4399_network_error_no_connection"));
        } else if (error instanceof NetworkError) {
            return new Result<>(183, false, ResUtils.getStringId("m4399_network_error_network"));
        } else if (error instanceof ParseError) {
            return new Result<>(185, false, ResUtils.getStringId("m4399_network_error_parse"));
        } else if (error instanceof ServerError) {
            return new Result<>(186, false, ResUtils.getStringId("m4399_network_error_server"));
        } else if (error instanceof TimeoutError) {
            return new Result<>(187, false, ResUtils.getStringId("m4399_network_error_timeout"));
        } else {
            return new Result<>(188, false, ResUtils.getStringId("m4399_network_error_normal"));
        }
    }
}
