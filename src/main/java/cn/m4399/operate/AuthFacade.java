/*
 * Thin entry point that forwards authorization starts and registrations to AuthDispatcher;
 * startWithAccount registers first and then starts with a request built from k and v.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

public class AuthFacade {

    public static void start(Activity activity, AuthRequest request, AuthCallback callback) {
        AuthDispatcher.start(activity, request, callback);
    }

    public static void startWithAccount(Activity activity, String appId, String k, String v,
            AuthCallback callback) {
        // Registration uses the application context rather than the activity, and is issued before
        // start.
        register(activity.getApplicationContext(), new RegisterInfo(appId, "2"));
        start(activity, new AuthRequest(k, v), callback);
    }

    public static void register(Context app, RegisterInfo info) {
        AuthDispatcher.register(app, info);
    }
}
