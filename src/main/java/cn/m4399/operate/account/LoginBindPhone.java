package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.PostLoginFlow;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import org.json.JSONObject;

/**
 * The phone binding a login answer may ask for ("bind_phone": {"url": ...}). Success with code 0
 * lets the post-login flow run, which opens the binding page when a url was sent.
 */
class LoginBindPhone {
    private static String bindUrl;

    static void parseBindPhoneConfig(JSONObject json) {
        JSONObject config = json.optJSONObject("bind_phone");
        bindUrl = config == null ? null : config.optString("url");
    }

    static void show(Activity activity, ResultCallback<Void> callback) {
        PostLoginFlow.getInstance().setBindUrl(bindUrl);
        bindUrl = null;
        callback.onResult(Result.SUCCESS);
    }
}
