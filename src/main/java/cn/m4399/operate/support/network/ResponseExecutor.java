/*
 * Queues a RequestBuilder on Volley and delivers the raw reply wrapped in a Response, without
 * parsing it into a type. Parsing on the network thread only copies the status, headers and bytes.
 * Delivery marks the Result as success or failure from the status. Volley errors go through
 * ApiExecutor.toErrorResult, and the status is reported to the domain-recovery stack when the
 * server answered.
 */
package cn.m4399.operate.support.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class ResponseExecutor {

    public void execute(RequestBuilder request, ResultCallback<Response> callback) {
        request.logRequest();

        ResponseRequest stringRequest = new ResponseRequest(request, callback);
        NetworkClient.queue.add(stringRequest);
    }

    private static class ResponseRequest extends Request<Response> {

        final RequestBuilder request;
        final ResultCallback<Response> callback;

        ResponseRequest(final RequestBuilder request, final ResultCallback<Response> callback) {
            // Same error path as ApiExecutor: the callback gets a failure Result, and the status
            // is reported only when the error carries a response.
            super(request.getMethodCode(), request.buildUrl(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onResult(new Result<>(ApiExecutor.toErrorResult(request.verbose, error)));
                    if (null != error.networkResponse) {
                        NetworkClient.getHttpStack().reportHttpError(request.url, error.networkResponse.statusCode);
                    }
                }
            });
            this.request = request;
            this.callback = callback;

            setRetryPolicy(NetworkClient.retryPolicy);
        }

        /**
         * Both outcomes carry the Response, so a caller can still read its body and headers on
         * failure.
         */
        @Override
        protected synchronized void deliverResponse(Response response) {
            final Result<Response> result = response.isSuccessful()
                    ? new Result<>(Result.SUCCESS, response)
                    : new Result<>(Result.FAILURE, response);
            callback.onResult(result);
        }

        @Override
        protected com.android.volley.Response<Response> parseNetworkResponse(NetworkResponse response) {
            Response httpResponse = new Response()
                    .setStatusCode(response.statusCode)
                    .setSuccessful(response.statusCode == 200)
                    .setHeaders(response.headers)
                    .setBody(response.data, response.data.length);
            // Logged on the network thread, before delivery.
            httpResponse.logResponse(request.verbose);
            return com.android.volley.Response.success(httpResponse, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        public Map<String, String> getHeaders() {
            return new HashMap<>(request.getHeaders());
        }

        @Override
        protected Map<String, String> getParams() {
            return request.getBody();
        }
    }
}
