package cn.m4399.operate;

/**
 * Redirect state of one RetryAndRedirectInterceptor. A redirect sends the request on to the URL
 * the response points to and keeps that URL; the answer from there is asked once more through
 * retry, which clears the URL, so the answer after it finishes the request.
 */
public class RetryPolicy {
    private String redirectUrl;

    public Request redirect(Request request, Response response, Extras extras) {
        redirectUrl = response.getLocation();
        return request.redirectTo(redirectUrl);
    }

    public Request retry(Request request, Response response, Extras extras) {
        redirectUrl = null;
        return request;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
