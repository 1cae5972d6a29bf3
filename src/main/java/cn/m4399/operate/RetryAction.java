package cn.m4399.operate;

/**
 * What a failure dialog runs again when the user taps retry.
 */
public interface RetryAction {
    void retry();
}
