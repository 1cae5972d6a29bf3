package cn.m4399.operate;

/**
 * Tells the game's status listener that the logged-in user changed (a login, or none after a
 * logout).
 */
public class LoginStatus {

    public static void update(boolean loggedIn, StatusInfo info) {
        SdkHolder.StatusListener listener = SdkHolder.getInstance().getListener();
        if (listener != null) {
            listener.onUserChange(loggedIn, info);
        }
    }
}
