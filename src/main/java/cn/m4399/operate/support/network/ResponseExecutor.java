package cn.m4399.operate.support.network;

import b.a.b.n;
import b.a.b.p;
import b.a.b.u;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class ResponseExecutor {

    /**
     * Unlike ApiExecutor, the body is not parsed. The caller gets the raw Response.
     */
    public void execute(RequestBuilder request, ResultCallback<Response> callback) {
        request.logRequest();

        ResponseRequest stringRequest = new ResponseRequest(request, callback);
        NetworkClient.queue.a(stringRequest);
    }

    private static class ResponseRequest extends n<Response> {

        final RequestBuilder request;
        final ResultCallback<Response> callback;

        ResponseRequest(final RequestBuilder request, final ResultCallback<Response> callback) {
            // Same error handling as ApiExecutor: the callback gets the mapped code, and responses
            // with a status are reported for domain switching.
            super(request.getMethodCode(), request.buildUrl(), new p.a_2() {
                @Override
                public void b(u error) {
                    callback.onResult(new Result<>(ApiExecutor.toErrorResult(request.verbose, error)));
                    if (null != error.b) {
                        NetworkClient.getHttpStack().reportHttpError(request.url, error.b.a);
                    }
                }
            });
            this.request = request;
            this.callback = callback;

            L(NetworkClient.retryPolicy);
        }

        @Override
        protected synchronized void f(Response response) {
            // Any non-200 status, including other 2xx codes such as 204, is a FAILURE that still
            // carries the response.
            final Result<Response> result = response.isSuccessful()
                    ? new Result<>(Result.SUCCESS, response)
                    : new Result<>(Result.FAILURE, response);
            callback.onResult(result);
        }

        @Override
        protected p<Response> G(b.a.b.k response) {
            // Success means status 200 exactly. The content length is the received byte count, not
            // a header value.
            Response httpResponse = new Response()
                    .setStatusCode(response.a)
                    .setSuccessful(response.a == 200)
                    .setHeaders(response.c)
                    .setBody(response.b, response.b.length);
            httpResponse.logResponse(request.verbose);
            return p.c(httpResponse, b.a.b.x.g.e(response));
        }

        @Override
        public Map<String, String> n() {
            return new HashMap<>(request.getHeaders());
        }

        @Override
        protected Map<String, String> p() {
            return request.getBody();
        }
    }
}
