package cn.m4399.operate.support.network;

import b.a.b.l;
import b.a.b.m;
import b.a.b.n;
import b.a.b.p;
import b.a.b.s;
import b.a.b.t;
import b.a.b.u;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiExecutor {

    public <T extends ResponseParser> void execute(
            final RequestBuilder request, Class<T> responseClass,
            final ResultCallback<T> callback) {
        // Logs before the request is built; both steps call buildUrl.
        request.logRequest();

        ApiRequest<T> stringRequest = new ApiRequest<T>(request, responseClass, callback);
        NetworkClient.queue.a(stringRequest);
    }

    private static class ApiRequest<T extends ResponseParser> extends n<JSONObject> {

        final RequestBuilder request;
        final Class<T> responseClass;
        final ResultCallback<T> callback;
        int statusCode;

        ApiRequest(final RequestBuilder request,
                   final Class<T> responseClass,
                   final ResultCallback<T> callback) {
            // On failure, callback must not be null: it is called here without a check. Only
            // errors carrying a response are reported to the domain stack.
            super(request.getMethodCode(), request.buildUrl(), new p.a_2() {
                @Override
                public void b(u error) {
                    callback.onResult(new Result<>(toErrorResult(request.verbose, error)));
                    if (null != error.b) {
                        NetworkClient.getHttpStack().reportHttpError(request.url, error.b.a);
                    }
                }
            });
            this.request = request;
            this.responseClass = responseClass;
            this.callback = callback;

            L(NetworkClient.retryPolicy);
        }

        @Override
        protected p<JSONObject> G(b.a.b.k response) {
            try {
                String jsonString;
                // Method code 4 is treated as having an empty JSON body
                if (request.getMethodCode() == 4) {
                    jsonString = "{}";
                } else {
                    jsonString = new String(response.b, b.a.b.x.g.g(response.c, "UTF-8"));
                }
                if (request.verbose) {
                    NetworkClient.logger.debug("Response: {0}, \n\tContent-length: {1} " +
                                    "\n\tHeaders:{2} \n\tBody: {3}",
                            response.a, jsonString.length(), response.c, jsonString);
                }
                // Kept for f, which passes the HTTP status as the apiCode to parseResult.
                statusCode = response.a;
                return p.c(new JSONObject(jsonString), b.a.b.x.g.e(response));
            } catch (UnsupportedEncodingException e) {
                // Both failures are wrapped in the type that toErrorResult maps to 185.
                return p.a(new m(e));
            } catch (JSONException je) {
                return p.a(new m(je));
            }
        }

        @Override
        protected synchronized void f(JSONObject response) {
            if (null != callback) {
                Result<T> result = Response.parseResult(statusCode, response, responseClass);
                callback.onResult(result);
            }
        }

        @Override
        public Map<String, String> n() {
            // A copy, so the request cannot alter the builder's header map.
            return new HashMap<>(request.getHeaders());
        }

        @Override
        protected Map<String, String> p() {
            // Null when no body params were added.
            return request.getBody();
        }
    }

    /**
     * Codes 181 to 187 match Response.errorMessages; 188 is the fallback. The checks run in order
     * and the first matching type wins.
     */
    static Result<?> toErrorResult(boolean verbose, u error) {
        error.printStackTrace();

        b.a.b.k networkResponse = error.b;
        String jsonString = null;
        if (verbose) {
            if (networkResponse != null) {
                // Logging failures are ignored so that they never block the error result.
                try {
                    jsonString = new String(networkResponse.b, b.a.b.x.g.g(networkResponse.c, "UTF-8"));
                    NetworkClient.logger.debug("\nVolleyError: {0}, \n\tContent-length: {1} " +
                                    "\n\tNetworkTime(ms): {2} \n\tHeaders:{3} \n\tBody: {4}",
                            networkResponse.a, jsonString.length(), error.a(),
                            networkResponse.c, jsonString);
                } catch (Exception e) {
                    // Do nothing
                }
            } else {
                NetworkClient.logger.debug("VolleyError: NetworkTime {0} ms",
                        error.a());
            }
        }

        if (error instanceof b.a.b.a_2) {
            return new Result<>(181, false,
                    ResUtils.getStringId("m4399_network_error_auth_failure"));
        } else if (error instanceof b.a.b.d) {
            return new Result<>(182, false, ResUtils.getStringId("m4399_network_error_client"));
        } else if (error instanceof l) {
            return new Result<>(184, false,
                    ResUtils.getStringId("m4399_network_error_no_connection"));
        } else if (error instanceof b.a.b.j) {
            return new Result<>(183, false, ResUtils.getStringId("m4399_network_error_network"));
        } else if (error instanceof m) {
            return new Result<>(185, false, ResUtils.getStringId("m4399_network_error_parse"));
        } else if (error instanceof s) {
            return new Result<>(186, false, ResUtils.getStringId("m4399_network_error_server"));
        } else if (error instanceof t) {
            return new Result<>(187, false, ResUtils.getStringId("m4399_network_error_timeout"));
        } else {
            return new Result<>(188, false, ResUtils.getStringId("m4399_network_error_normal"));
        }
    }
}
