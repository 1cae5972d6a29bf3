/*
 * Process-wide holder for the SDK configuration, the status listener and the callback session.
 * Callers set the configuration before login, because login hands getConfig() to
 * OperateBootstrap.initSdk together with the listener; logout only asks OperateBootstrap to
 * refresh the account.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.callback.Callback;

public class SdkHolder {
    private static SdkHolder instance = null;

    public interface LoginResultCallback {
        void onResult(boolean isLogin, int who, String msg);
    }

    private Callback session;
    private StatusListener listener;
    private OperateConfig config;

    private SdkHolder() {
    }

    public static SdkHolder getInstance() {
        // Creation happens under the class lock, so concurrent first calls still share one
        // instance.
        synchronized (SdkHolder.class) {
            if (instance == null) {
                instance = new SdkHolder();
            }
            return instance;
        }
    }

    public OperateConfig getConfig() {
        return config;
    }

    public Callback getSession() {
        return session;
    }

    public final StatusListener getListener() {
        return listener;
    }

    public boolean hasSession() {
        return session != null;
    }

    public void login(Activity activity, StatusListener listener) {
        // Stored before initialisation starts, so getListener already returns it while the SDK is
        // being set up.
        this.listener = listener;

        OperateBootstrap.initSdk(activity, getConfig(), listener);
    }

    public void logout() {
        OperateBootstrap.refreshAccount();
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    /**
     * The game's listener. Login and user changes are state changes, a logout a toggle; the
     * game implements the two.
     */
    public interface StatusListener {
        void onStateChanged(boolean success, StatusInfo info);

        void onToggled(boolean success);

        default void onLogin(boolean success, StatusInfo info) {
            onStateChanged(success, info);
        }

        default void onUserChange(boolean success, StatusInfo info) {
            onStateChanged(success, info);
        }

        default void onLogout(boolean success) {
            onToggled(success);
        }
    }
}
