/*
 * Shows a verification web page in a dialog and receives its result through a JavaScript bridge
 * named SmJsInterface. A passing result builds request parameters (rid, pass, ab_id and type) and
 * reports success to the callback before the dialog closes. Any other way of dismissing the dialog
 * reports a cancelled result with code 3.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.component.WebViewDialog;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

public class SmVerifyDialog extends WebViewDialog {

    private final String abId;
    protected final ResultCallback<ParamsBuilder> callback;

    public SmVerifyDialog(Activity ctx, String url, String abId, ResultCallback<ParamsBuilder> callback) {
        super(ctx, url, new AbsDialog.Builder().setTitle3(ResUtils.getStringId("m4399_ope_verify_dialog_title")));
        this.abId = abId;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Every dismiss that goes through this override, such as the user closing the dialog,
        // reports cancellation; the success path bypasses it.
        callback.onResult(new Result<ParamsBuilder>(3,
                false, ResUtils.getStringId("m4399_ope_verify_cancelled")));
    }

    @Override
    protected void setupWebView() {
        super.setupWebView();

        // The page calls this object's methods under that name.
        addJsInterface(new SmJsInterface(), "SmJsInterface");
    }

    @Keep
    private class SmJsInterface {

        private static final String VERIFY_TYPE = "2";

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onError(String errorCode, String errorMsg) {
            // Errors only log and show the message in a toast; the dialog stays open.
            AccountHelper.log.log("******> validate failed: {0}, {1}", errorCode, errorMsg);
            ActivityUtils.showToast(errorMsg);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onSuccess(String data) {
            try {
                final JSONObject object = new JSONObject(data);
                JSONObject arg = object;
                // A result without pass set to true is ignored, and the dialog stays open.
                if (arg.optBoolean("pass")) {
                    ParamsBuilder builder = new ParamsBuilder().with("rid", arg.optString("rid"))
                            .with("pass", String.valueOf(arg.optBoolean("pass")))
                            .with("ab_id", abId)
                            .with("type", VERIFY_TYPE);
                    callback.onResult(new Result<>(Result.SUCCESS, builder));

                    // The qualified super call skips this class's dismiss override, so the
                    // callback does not also receive a cancellation after the success.
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException js) {
                js.printStackTrace();
                // Unparseable data shows a parse error toast and leaves the dialog open.
                ActivityUtils.showToastRes(ResUtils.getStringId("m4399_network_error_parse"));
            }
        }
    }
}
