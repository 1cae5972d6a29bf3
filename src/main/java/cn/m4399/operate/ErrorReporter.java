/*
 * Collects error details through chained setters into a string map. report then posts them with
 * the device parameters to the error endpoint without waiting for a reply. Several setters share
 * keys: activity and entry both write entry, error and errorResponse both write errorResponse, and
 * the last call wins.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReporter {
    /**
     * Each key holds one value, and a later write to the same key replaces the earlier one.
     */
    private final Map<String, String> extras = new HashMap<>();
    private Object params;
    private String action;

    /**
     * An activity names the entry of the report; another context adds nothing.
     */
    public static ErrorReporter with(Context context) {
        ErrorReporter reporter = new ErrorReporter();
        return context instanceof Activity ? reporter.activity((Activity) context) : reporter;
    }

    public ErrorReporter statusCode(int errorCode) {
        extras.put("statusCode", String.valueOf(errorCode));
        return this;
    }

    public ErrorReporter activity(Activity activity) {
        if (activity != null) {
            extras.put("entry", activity.getClass().getSimpleName());
        }

        return this;
    }

    public ErrorReporter intent(Intent intent) {
        if (intent != null) {
            if (intent.getExtras() != null) {
                extras.put("intentExtras", intent.getExtras().toString());
            }
            // getPackage can return null, and that null is stored as is.
            extras.put("package", intent.getPackage());
        }

        return this;
    }

    public ErrorReporter params(Object params) {
        this.params = params;
        return this;
    }

    public ErrorReporter action(String action) {
        this.action = action;
        return this;
    }

    public ErrorReporter put(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            // Empty keys are ignored, and a null value is stored as the text "null".
            extras.put(key, String.valueOf(value));
        }

        return this;
    }

    public ErrorReporter error(Throwable throwable) {
        extras.put("errorResponse", throwable.toString());
        return this;
    }

    public void report() {
        Map<String, String> body = SdkProvider.getInstance().getDeviceParams();
        body.put("action", action);
        // The timestamp is in milliseconds.
        body.put("timestamp", String.valueOf(System.currentTimeMillis()));

        JSONObject detail = new JSONObject(extras);
        try {
            // params goes in as its own detail entry. If JSONObject.put rejects it, the error is
            // logged and the detail is sent without it.
            if (params != null) detail.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        body.put("detail", detail.toString());

        RequestBuilder.post()
                .setUrl("https://sdk-tj.img4399.com/playtime/report_error.html")
                .addBodyParams(body)
                .sendAndForget();
    }

    /**
     * Reports an error code with its message, the session id and the errors the session holds.
     */
    public void report(String code, String message, SessionHolder holder, Object params) {
        SessionManager session = holder.getSession();
        action(code).errorResponse(message).params(params)
                .put("session", session.getSessionId())
                .put("errors", String.valueOf(session.errors))
                .report();
    }

    public ErrorReporter entry(String entry) {
        extras.put("entry", entry);
        return this;
    }

    public ErrorReporter errorResponse(String errorResponse) {
        extras.put("errorResponse", errorResponse);
        return this;
    }

    public ErrorReporter url(String url) {
        extras.put("url", url);
        return this;
    }

    public ErrorReporter userAgent(String userAgent) {
        extras.put("ua", userAgent);
        return this;
    }
}
