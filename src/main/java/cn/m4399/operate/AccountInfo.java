package cn.m4399.operate;

/**
 * Answer of a one-key login step (init, support check, pre-login): code 0 is success.
 */
public interface AccountInfo {
    void onResult(long code, String message);
}
