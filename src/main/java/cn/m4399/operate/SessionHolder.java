package cn.m4399.operate;

/**
 * Holds the SDK session, where tasks leave the errors they met.
 */
public interface SessionHolder {
    SessionManager getSession();
}
