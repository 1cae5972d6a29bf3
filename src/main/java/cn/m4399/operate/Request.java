package cn.m4399.operate;

/**
 * A request sent along an Interceptor chain.
 */
public interface Request {
    String getUrl();

    /**
     * False when the request cannot be sent at all.
     */
    boolean isValid();

    /**
     * Asked after each failure; true while another attempt is allowed.
     */
    boolean canRetry();

    /**
     * The same request, sent to the URL a redirect points to.
     */
    Request redirectTo(String url);
}
