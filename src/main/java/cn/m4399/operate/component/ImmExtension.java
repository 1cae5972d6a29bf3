package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * The page's "immExtension" JavaScript object for the activity and web view it serves.
 */
public class ImmExtension {
    final Activity activity;
    final AlWebView webView;

    public ImmExtension(Activity activity, AlWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }
}
