package cn.m4399.operate;

/**
 * Outcome of a request sent along an Interceptor chain.
 */
public interface Callback {
    void onSuccess(Response response);

    void onFailure(SdkError error);
}
