package cn.m4399.operate;

/**
 * The answer to a Request of an Interceptor chain.
 */
public interface Response {
    boolean isRedirect();

    /**
     * Where a redirect points.
     */
    String getLocation();
}
