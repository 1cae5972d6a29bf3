/*
 * Sends a request to the next interceptor and wraps the caller's callback so that responses loop
 * back. Redirects and retries call proceed again with a new request, and failures repeat the same
 * request while it can retry. A request that fails isValid ends with error 200025 without reaching
 * the next interceptor.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.log.LoggerFactory;

public class RetryAndRedirectInterceptor implements Interceptor {
    private Interceptor next;
    private Callback callback;
    /**
     * One policy is shared by all calls on this interceptor; its stored redirect URL decides
     * whether a non-redirect response finishes.
     */
    private final RetryPolicy retryPolicy = new RetryPolicy();

    @Override
    public void intercept(Request request, Callback callback, Extras extras) {
        proceed(request, callback, extras);
    }

    public void setNext(Interceptor next) {
        this.next = next;
    }

    public void proceed(final Request request, final Callback resultCallback, final Extras extras) {
        // With no next interceptor set, proceed returns without calling either callback.
        if (next != null) {
            // The field is replaced on every proceed, so it always holds the wrapper for the
            // latest attempt.
            callback = new Callback() {
                @Override
                public void onSuccess(Response response) {
                    Request next;
                    // A redirect is handled first. A non-redirect with an empty redirect URL
                    // completes; otherwise a stored redirect URL leads to retry.
                    if (response.isRedirect()) {
                        next = retryPolicy.redirect(request, response, extras);
                    } else if (TextUtils.isEmpty(retryPolicy.getRedirectUrl())) {
                        // No more redirects, return the result.
                        resultCallback.onSuccess(response);
                        return;
                    } else {
                        next = retryPolicy.retry(request, response, extras);
                    }
                    proceed(next, resultCallback, extras);
                }

                @Override
                public void onFailure(SdkError error) {
                    // Check if the request retries.
                    if (request.canRetry()) {
                        LoggerFactory.getLogger("RetryAndRedirectInterceptor").debug(
                                "retry: " + request.getUrl());
                        proceed(request, resultCallback, extras);
                    } else {
                        resultCallback.onFailure(error);
                    }
                }
            };
            if (request.isValid()) {
                next.intercept(request, callback, extras);
            } else {
                // Request is not valid.
                resultCallback.onFailure(SdkError.of(200025));
            }
        }
    }
}
