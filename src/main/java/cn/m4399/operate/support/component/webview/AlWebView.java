/*
 * Wraps a platform WebView, inflated from a layout, inside a RelativeLayout and configures its
 * settings, user agent, back-key handling and clients once at construction. Pages are loaded
 * through load or loadWithInterceptors. Both resolve the URL through the network stack and record
 * the result as entryUrl. That field, errorListener and downloader are package-visible, so
 * AlWebViewClient and the nested chrome client read them during navigation. The chrome client
 * shows loading either as a progress bar or as an animated image, chosen by progressStyle. It also
 * turns pages whose title matches a configured error title into an error callback. destroy, which
 * also runs on detach, swaps in plain clients and releases the AlWebViewClient.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;
import cn.m4399.operate.support.network.NetworkClient;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.m6.download.DownloadHandler;

import java.util.HashMap;

public class AlWebView extends RelativeLayout {
    /**
     * Resolved URL from the latest load call. canGoBackFrom, the client's onPageFinished history
     * clearing and the title-based error report all compare against or report it.
     */
    String entryUrl;
    /**
     * Set only by loadWithInterceptors and cleared by destroy. While it is null, the clients
     * neither blank the page nor report errors.
     */
    WebErrorListener errorListener;
    /**
     * Read by AlWebViewClient when a link ends in .apk. If it is null there, a new DownloadHandler
     * is created for that link.
     */
    DownloadHandler downloader;
    private WebView webView;
    /**
     * A value of 1 selects the animated image indicator in AlWebChromeClient. Any other value
     * drives the smooth progress bar.
     */
    private int progressStyle = 0;
    /**
     * Kept so loadWithInterceptors can pass interceptors to it and destroy can release it.
     */
    private AlWebViewClient webViewClient;

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Below KITKAT, images are held back during the load. AlWebViewClient.onPageFinished
        // switches automatic image loading back on once the page is done.
        settings.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        appendUserAgent(Support.getOptions().getUserAgent());
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates into this view. The layout must contain m4399_native_webview and
        // m4399_smooth_progress_bar, because both are used without a null check. m4399_id_iv_cpb
        // is optional.
        inflater.inflate(ResUtils.getLayoutId("m4399_ope_support_webview_layout"), this);

        setupWebView();
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void setupWebView() {
        webView = findViewById(ResUtils.getIdRes("m4399_native_webview"));
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes back only on key-down, and only while the WebView has history and the
                // network is available. Otherwise it returns false so the host handles back
                // itself.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webView
                        .canGoBack() && Checks.isNetworkAvailable()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // The client keeps a reference back to this view to read entryUrl, errorListener and
        // downloader.
        webViewClient = new AlWebViewClient(getContext(), AlWebView.this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new AlWebChromeClient(this));
        // config settings
        configureSettings();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public boolean canGoBackFrom(String url) {
        return !url.equals("about:blank") && !url.equals(entryUrl) && webView.canGoBack();
    }

    /**
     * Append to the UserAgent string of web view.
     *
     * @param UA The UserAgent will be appended to default UserAgent of webView.
     */
    public void appendUserAgent(String UA) {
        // A null or empty UA leaves the string unchanged. Otherwise it is joined to the current
        // string with one space, e.g. "Default" plus "X" gives "Default X".
        if (!TextUtils.isEmpty(UA)) {
            String ori = webView.getSettings().getUserAgentString();
            ori = TextUtils.isEmpty(ori) ? UA : ori + " " + UA;
            webView.getSettings().setUserAgentString(ori);
        }
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public void destroy() {
        // Plain clients stop further callbacks from reaching this view and the client that is
        // released below.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        if (webViewClient != null) {
            // release clears the interceptors, cancels any pending load timeout and drops the
            // client's references, so that instance is not used again.
            webViewClient.release();
            webViewClient = null;
        }

        errorListener = null;
    }

    /**
     * Evaluate the {@code script}, result can be gained by given {@code ValueCallback}.
     *
     * @param script The javascript that will be evaluated.
     * @param cb     Callback responsible to retrieve evaluated result.
     */
    public void evaluateJs(String script, ValueCallback<String> cb) {
        // Unlike invokeJs, this delivers the script's result to cb.
        webView.evaluateJavascript(script, cb);
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Invoke JavaScript function, <strong>WITHOUT</strong> receiving the returned value.
     */
    public void invokeJs(String method, Object... args) {
        // Builds a javascript: URL that calls window.method with the arguments inlined. For
        // example, invokeJs("cb", "it's", 3, null) loads
        // javascript:window.cb('it\'s',3,undefined);. Non-string arguments are inserted through
        // toString without quotes.
        String js;
        StringBuilder argList = new StringBuilder();
        if (args == null || args.length <= 0) {
            js = String.format("javascript:window.%s();", method);
        } else {
            for (Object obj : args) {
                if (obj == null) {
                    obj = "undefined";
                } else if (obj instanceof String) {
                    String param = (String) obj;
                    // Backslashes are doubled before quotes are escaped, so the backslash added
                    // for each quote is not doubled in turn.
                    obj = "'" + param.replace("\\", "\\\\").replaceAll("'", "\\\\'") + "'";
                }

                if (argList.length() > 0) {
                    argList.append(",");
                }

                argList.append(obj);
            }

            js = String.format("javascript:window.%s(%s);", method, argList);
        }
        Support.log.f("invoke js method: {0}", js);
        // Running a javascript: URL executes the script in the current page without navigating,
        // and no result comes back.
        webView.loadUrl(js);
    }

    public void load(String url) {
        // entryUrl holds the resolved form, which is what onPageFinished later compares with the
        // loaded URL.
        url = NetworkClient.getHttpStack().resolveUrl(url);
        entryUrl = url;
        webView.loadUrl(url);
    }

    public void loadWithInterceptors(String url, WebErrorListener el, UrlInterceptor... ul) {
        // The listener and interceptors must be in place before loadUrl, so the first page's
        // callbacks see them. setInterceptors also resets the one-shot interceptorDone flag.
        // Calling with no interceptors passes an empty array, which handleInterceptors treats as
        // none.
        errorListener = el;
        webViewClient.setInterceptors(ul);
        url = NetworkClient.getHttpStack().resolveUrl(url);
        entryUrl = url;
        webView.loadUrl(url, new HashMap<String, String>());
    }

    public void pause() {
        webView.onPause();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detaching, the view keeps the plain clients installed by destroy. Reattaching does
        // not bring back error handling or interceptors.
        destroy();
    }

    public void resume() {
        webView.onResume();
    }

    public void loadAndClearHistory(String url) {
        webView.loadUrl(url);
        // History is cleared after a fixed 1000 ms delay on the view's message queue, not when the
        // page finishes. Entries recorded before that moment are dropped.
        webView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webView.clearHistory();
                                }
                            },
                1000);
    }

    public void allowMediaWithoutGesture() {
        // setMediaPlaybackRequiresUserGesture exists only from JELLY_BEAN_MR1, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    public void makeTransparent() {
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setDownloader(DownloadHandler downloader) {
        // Set on the WebView for downloads started by the page, and stored for the client's
        // handling of .apk links.
        webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }

    public void setWebChromeClient(WebChromeClient chromeClient) {
        webView.setWebChromeClient(chromeClient);
    }

    public void setWebViewClient(AlWebViewClient webViewClient) {
        // Stored so that destroy releases this client instead of the one created in setupWebView.
        this.webViewClient = webViewClient;
        webView.setWebViewClient(webViewClient);
    }

    public void stopLoading() {
        webView.stopLoading();
    }


    /**
     * Chrome client that reports progress and detects error titles. FileChooseWebChromeClient
     * extends it.
     */
    public static class AlWebChromeClient extends WebChromeClient {
        private final AlWebView mAlWebView;
        /**
         * Filled on first use from the m4399_webview_error_titles array resource.
         */
        private String[] mErrorTitle;

        public AlWebChromeClient(AlWebView alWebView) {
            mAlWebView = alWebView;
        }

        private String[] errorTitles() {
            if (mErrorTitle == null) {
                mErrorTitle = ResUtils.getResources().getStringArray(ResUtils.getArrayId("m4399_webview_error_titles"));
            }
            return mErrorTitle;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            SmoothProgressBar progressBar = mAlWebView.findViewById(
                    ResUtils.getIdRes("m4399_smooth_progress_bar"));
            if (mAlWebView.progressStyle == 1) {
                progressBar.setVisibility(View.GONE);
                @SuppressWarnings("all") final ImageView imageView = mAlWebView.findViewById(
                        ResUtils.getIdRes("m4399_id_iv_cpb"));
                if (imageView != null) {
                    // For example, progress 10 with the image hidden shows it and starts the
                    // animation. Progress 60 while it is visible does nothing. Progress 100 stops
                    // the animation and removes the image from the WebView.
                    if (newProgress < 100 && imageView.getVisibility() == View.GONE) {
                        imageView.setVisibility(View.VISIBLE);
                        final int color = ResUtils.getColor(ResUtils.getColorId("m4399_color_progress"));
                        ProgressAnimator.start(imageView, color, 0);
                    } else if (newProgress == 100) {
                        ProgressAnimator.stop(imageView);
                        view.removeView(imageView);
                    }
                }
            } else {
                // The second argument is passed as true on every update.
                progressBar.changeProgress(newProgress, true);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Support.log.f("onReceivedTitle: {0}, {1}", title, mAlWebView.entryUrl);

            WebErrorListener wel = mAlWebView.errorListener;

            // A title containing any configured error title blanks the page and reports entryUrl,
            // not the current URL, together with the title. Nothing happens while no listener is
            // set.
            if (wel != null && title != null) {
                for (final String s : errorTitles()) {
                    if (title.contains(s)) {
                        view.loadUrl("about:blank");
                        wel.onWebError(mAlWebView.entryUrl, title);
                    }
                }
            }
        }
    }
}
