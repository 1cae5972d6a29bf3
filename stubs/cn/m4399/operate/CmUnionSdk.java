// Stand-in for China Mobile's one-key login SDK (a sign-in service, not rebuilt). The SIM's number
// is the system property "carrier.sim.number". getPhoneInfo (pre-login) answers the masked number;
// login opens the auth activity (stand-in com.cmic.gen.sdk.view.GenLoginAuthActivity), whose
// button answers a token made from the number.
package cn.m4399.operate;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class CmUnionSdk {
    private static CmUnionSdk instance;
    private final Context context;
    Object authInfo;
    ActivityResultListener resultListener;
    UnionLoginCallback loginCallback;

    private CmUnionSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CmUnionSdk getInstance(Context context) {
        if (instance == null) {
            instance = new CmUnionSdk(context);
        }
        return instance;
    }

    public static CmUnionSdk current() {
        return instance;
    }

    static String number() {
        return System.getProperty("carrier.sim.number", "");
    }

    /**
     * The number is read from a system property rather than from the carrier; fewer than 7
     * characters gives 200010 and callback code 1.
     */
    public void getPhoneInfo(String appId, String appKey, UnionLoginCallback callback) {
        String n = number();
        JSONObject json = new JSONObject();
        try {
            if (n.length() < 7) {
                json.put("resultCode", 200010).put("desc", "no sim number");
            } else {
                json.put("resultCode", 103000).put("desc", "success").put("operatorType", "CM")
                        .put("securityphone", n.substring(0, 3) + "****" + n.substring(n.length() - 4));
            }
        } catch (JSONException ignored) {
        }
        callback.onResult(json.optInt("resultCode") == 103000 ? 0 : 1, json);
    }

    public void setAuthInfo(Object authInfo) {
        this.authInfo = authInfo;
    }

    public void setResultListener(ActivityResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * This stub opens the page by class name and at once reports 200087 to the result listener;
     * the login callback answers only when answer is called.
     */
    public void login(String appId, String appKey, UnionLoginCallback callback, int requestCode) {
        this.loginCallback = callback;
        Intent intent = new Intent();
        intent.setClassName(context, "com.cmic.gen.sdk.view.GenLoginAuthActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (resultListener != null) {
            resultListener.onResult("200087", new JSONObject());
        }
    }

    /** The auth page's login button: answers the login with a token, or the user's cancel. */
    public void answer(boolean confirmed) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", confirmed ? 103000 : 200020).put("desc", confirmed ? "success" : "cancelled")
                    .put("token", confirmed ? "cm-" + Integer.toHexString(number().hashCode()) + "-" + System.currentTimeMillis() : "");
        } catch (JSONException ignored) {
        }
        if (loginCallback != null) {
            loginCallback.onResult(confirmed ? 0 : 1, json);
        }
    }

    public Object authInfoOf() {
        return authInfo;
    }

    public void reset() {
        authInfo = null;
    }
}
