package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;
import cn.m4399.operate.util.ResUtils;

/**
 * Dialog twin of HtmlFragment: its layout holds an AlWebView (m4399_webview_parent) that loads
 * pageUrl once the dialog is created, and an error stub shown in its place when loading fails.
 */
public abstract class HtmlDialog extends AbsDialog implements WebErrorListener {
    protected AlWebView webView;
    protected String pageUrl;
    protected View errorView;
    private final int progressStyle;

    public HtmlDialog(Activity activity, String url, int progressStyle, Builder builder) {
        super(activity, builder);
        this.pageUrl = url;
        this.progressStyle = progressStyle;
    }

    @Override
    protected void initViews() {
        webView = findViewById(ResUtils.getIdRes("m4399_webview_parent"));
        webView.setProgressStyle(progressStyle);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded after initData, so the page finds the JS interfaces the subclasses add there.
        webView.loadWithInterceptors(pageUrl, this, createUrlInterceptors());
    }

    @Override
    public void onWebError(String url, String description) {
        onLoadError(url, description);
    }

    public void onLoadError(String url, String errorTip) {
        if (errorView == null) {
            errorView = ((ViewStub) findViewById(ResUtils.getIdRes("m4399_webview_stub_error_view"))).inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    protected UrlInterceptor[] createUrlInterceptors() {
        return null;
    }
}
