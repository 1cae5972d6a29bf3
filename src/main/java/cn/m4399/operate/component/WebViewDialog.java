/*
 * Hosts a web page in a dialog, with the webview layout set into the Builder as its message and
 * the activity set as owner. After the base views are built, the Builder's title is applied, the
 * navigation bar's close button dismisses the dialog, and setupWebView runs last as a hook for
 * subclasses.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.util.ResUtils;

/**
 * A web page in a dialog (m4399_ope_support_dialog_webview) with the Builder's title and a close
 * button.
 */
public class WebViewDialog extends HtmlDialog {

    public WebViewDialog(Activity activity, String url, AbsDialog.Builder builder) {
        super(activity, url, 0, builder.setMessage(ResUtils.getLayoutId("m4399_ope_support_dialog_webview")));
        setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {
        super.initViews();
        applyBuilderTitle();
        new NavigationBar(getWindow().getDecorView()).setOnCloseClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setupWebView();
    }

    /**
     * Override to add JavaScript interfaces before the page loads.
     */
    protected void setupWebView() {
    }

    @SuppressLint("JavascriptInterface")
    protected void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }
}
