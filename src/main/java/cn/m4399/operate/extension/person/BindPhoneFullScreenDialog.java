/*
 * Shows a full-width, cancelable web page for binding a phone, with the phone passed as a query
 * parameter. The page's callback stores its code in resultCode and dismisses the dialog, so
 * callers read resultCode once the dialog has closed.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.util.ResUtils;

/**
 * The phone-binding page over the whole screen. The page reports its outcome through
 * "bindPhone".onResult(code): 1 bound, 2 already bound, anything else not bound; then it closes.
 */
public class BindPhoneFullScreenDialog extends HtmlDialog {
    /**
     * Stays 0 when the user cancels before the page reports, which falls under not bound.
     */
    public int resultCode;

    public BindPhoneFullScreenDialog(Activity activity, String phone) {
        // appendQueryParameter percent-encodes the phone, so characters such as + reach the page
        // intact.
        super(activity, Uri.parse("https://api.example/openapiv2/bind-phone.html").buildUpon()
                .appendQueryParameter("phone", phone).build().toString(), 0, new AbsDialog.Builder()
                .setMessage(ResUtils.getLayoutId("m4399_ope_bind_phone_dialog"))
                .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
                .setTheme(ResUtils.getStyleId("m4399.Operate.UserCenterDialog.Theme"))
                .setCancelable2(true));
        // Set so that the JavaScript callback can reach the UI thread through getOwnerActivity.
        setOwnerActivity(activity);
    }

    @Override
    protected void initData() {
        super.initData();
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onResult(final int code) {
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The code is stored before dismiss, so a dismiss listener already sees
                        // it.
                        resultCode = code;
                        dismiss();
                    }
                });
            }
        }, "bindPhone");
    }
}
