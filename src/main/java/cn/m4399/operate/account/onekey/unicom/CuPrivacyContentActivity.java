/*
 * Shows one agreement page in a WebView. onCreate inflates the web layout named by the current
 * CuLoginProvider's config. initWebView then sets the title from the intent, wires the return
 * button, drives a progress bar from load progress and hides the page while it loads, and
 * resolveEntryUrl picks the URL to open. Back moves through the WebView's history before leaving,
 * and onDestroy clears history, form data, cache and cookies. getConfig reads the provider on each
 * call, so the provider must keep a config for as long as this page is open.
 */
package cn.m4399.operate.account.onekey.unicom;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.account.carrier.AccountManager;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.ResUtils;

public class CuPrivacyContentActivity extends FragmentActivity {
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        TextView title = findViewById(ResUtils.getIdRes("ct_account_webview_title"));
        // The title extra is optional; without it, the layout's own text stays.
        if (getIntent() != null && getIntent().getStringExtra("UcPrivacyContentActivity.KEY_TITLE") != null) {
            title.setText(getIntent().getStringExtra("UcPrivacyContentActivity.KEY_TITLE"));
        }

        bindClick(ResUtils.getIdRes("ct_account_webview_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final WebView webView = findViewById(ResUtils.getIdRes("ct_account_webview"));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, final int newProgress) {
                final ProgressBar progressBar = findViewById(ResUtils.getIdRes("ct_account_progressbar_gradient"));

                // At 100 the bar is filled and hidden 400 ms later, so the full bar is briefly
                // visible. Any lower value shows the bar again, which covers a later page load.
                if (newProgress == 100) {
                    progressBar.setProgress(newProgress);
                    progressBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 400);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger2.logDebugFormatted("++++++> onPageStarted: %s", url);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger2.logDebugFormatted("======> onPageStarted: %s", url);
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Logger2.logDebugFormatted("------> shouldInterceptRequest: %s", request.getUrl());
                return super.shouldInterceptRequest(view, request);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.loadUrl(resolveEntryUrl());
    }

    /**
     * Only http or https entries are loaded, with the scheme compared case-insensitively. A null
     * entry, a string without a scheme, or any other scheme falls back to the Unicom protocol
     * string resource.
     */
    private String resolveEntryUrl() {
        String fallback = getString(ResUtils.getStringId("m4399_login_privacy_protocol_unicom"));
        String entry = getIntent() != null ? getIntent().getStringExtra("UcPrivacyContentActivity.KEY_ENTRY") : null;
        if (entry == null) {
            return fallback;
        }
        String scheme = Uri.parse(entry).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return entry;
        }
        return fallback;
    }

    /**
     * Unlike the login activity's version, this one has no null check, so the layout must contain
     * the return button or a NullPointerException is thrown.
     */
    private void bindClick(int viewId, View.OnClickListener clickListener) {
        View view = findViewById(viewId);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(clickListener);
    }

    /**
     * The cast requires the current service to be a CuLoginProvider.
     */
    private LoginConfig getConfig() {
        CuLoginProvider service = (CuLoginProvider) AccountManager.getInstance().getCurrentService();
        return service.getConfig();
    }

    @Override
    public void finish() {
        super.finish();
        //关闭动画
        overridePendingTransition(getConfig().getDialogRes(), getConfig().getWebRes());
    }

    @Override
    public void onBackPressed() {
        WebView webView = findViewById(ResUtils.getIdRes("ct_account_webview"));
        // Back steps through pages opened inside the WebView before closing the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getConfig().getPrivacyWebviewRes());
        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WebView webView = findViewById(ResUtils.getIdRes("ct_account_webview"));
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        // CookieManager is app-wide, so these removals also affect cookies seen by the app's other
        // WebViews.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }
}
