package cn.m4399.operate;

/**
 * A link of a request chain: handles the request or hands it on, and answers through the callback.
 */
public interface Interceptor {
    void intercept(Request request, Callback callback, Extras extras);
}
