package cn.m4399.operate;

/**
 * Answer of a one-key login: code 0 with the logged-in user, else the failure.
 */
public interface LoginCallback {
    void onLoginFinished(long code, String message, LoginUser user);
}
