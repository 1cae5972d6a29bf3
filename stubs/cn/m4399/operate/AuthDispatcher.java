// Stand-in for the outside authorization SDK that AuthFacade starts (its dispatcher): it keeps the
// app registration and starts an authorization only for a registered app; no authorizing app is
// installed here, so nothing answers the callback.
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

public final class AuthDispatcher {
    private static RegisterInfo registered;

    public static void register(Context app, RegisterInfo info) {
        registered = info;
    }

    public static void start(Activity activity, AuthRequest request, AuthCallback callback) {
        if (registered == null) {
            throw new IllegalStateException("register the app before an authorization");
        }
    }
}
