/*
 * Handles navigation and error callbacks for one AlWebView. Link loads are checked in order for
 * sms, tel, mailto, .apk and interceptor handling before default loading. Each page start records
 * currentUrl and runs the interceptors. If none matches, it arms a 30-second LoadTimeoutTask on
 * the main looper, which onPageFinished disarms by blanking the task's url. Load errors are
 * filtered in turn by the interceptors, by a list of net error descriptions while ignoreNetErrors
 * is set, and by ignored hosts. The rest are reported to the network stack and, through the view's
 * errorListener, become a blank page plus a localized message. release, called from
 * AlWebView.destroy, drops all references and cancels the timeout.
 */
package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.network.NetworkClient;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.m6.download.DownloadHandler;

import java.util.HashSet;
import java.util.Set;

public class AlWebViewClient extends WebViewClient {
    /**
     * Static, so it is shared by every instance. Load errors from these hosts are dropped before
     * reporting and before any callback.
     */
    private static final Set<String> ignoredHosts = new HashSet<>();
    /**
     * While true, the four net error descriptions listed in onReceivedError are dropped silently.
     */
    boolean ignoreNetErrors = true;
    private AlWebView webView;
    private Context context;
    private UrlInterceptor[] interceptors;
    /**
     * Set from the return value of intercept. Once it is true, no interceptor runs again until
     * setInterceptors resets it.
     */
    private boolean interceptorDone;
    /**
     * URL from the latest onPageStarted. The timeout reports only while the URL it timed is still
     * this one.
     */
    private String currentUrl;
    /**
     * Becomes null after an interceptor matches or after release. From then on, no timeouts are
     * scheduled.
     */
    private LoadTimeoutTask timeoutTask;

    static {
        // Load errors of these hosts are ignored.
        ignoredHosts.add("www.95516.com");
        ignoredHosts.add("cn.unionpay.com");
    }

    protected AlWebViewClient(Context c, AlWebView wv) {
        webView = wv;
        context = c;

        timeoutTask = new LoadTimeoutTask();
    }

    /**
     * Both callers pass the error description here, not a URL. With no network, the message is
     * always no-connection. Otherwise "net::ERR_INTERNET_DISCONNECTED" gives no-connection,
     * "net::ERR_TIMED_OUT" gives timeout, and anything else gives the generic message.
     */
    private String networkErrorMessage(String failingUrl) {
        int err;
        if (!Checks.isNetworkAvailable()) {
            err = ResUtils.getStringId("m4399_network_error_no_connection");
        } else {
            failingUrl = failingUrl.toUpperCase();
            if (failingUrl.contains("INTERNET_DISCONNECTED")) {
                err = ResUtils.getStringId("m4399_network_error_no_connection");
            } else {
                err = failingUrl.contains("TIMED_OUT") ? ResUtils.getStringId("m4399_network_error_timeout") : ResUtils.getStringId("m4399_network_error_normal");
            }
        }

        return ResUtils.getString(err);
    }

    private boolean handleApkDownload(WebView view, String url) {
        // Matches only URLs ending exactly in lowercase ".apk", so a trailing query string does
        // not match. Returning true tells the WebView the link is handled.
        if (url.endsWith(".apk")) {
            view.stopLoading();

            DownloadHandler downloadHandler = webView.downloader;
            if (downloadHandler == null) {
                downloadHandler = new DownloadHandler();
            }
            downloadHandler.startDownload(url);
            return true;
        }
        return false;
    }

    private boolean handleInterceptors(WebView view, String url) {
        // Interceptors are tried in array order and the first match wins. The load is stopped and
        // the timeout is cancelled for good before intercept runs.
        if (interceptors != null && interceptors.length > 0 && !interceptorDone) {
            for (UrlInterceptor ui : interceptors) {
                if (ui != null && ui.shouldIntercept(url)) {
                    // terminate load url.
                    view.stopLoading();
                    if (timeoutTask != null) {
                        timeoutTask.reset();
                        timeoutTask = null;
                    }

                    interceptorDone = ui.intercept(view, url);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean handleMailto(String url) {
        // Needs at least two non-empty parts around ':'. "mailto:a@b" qualifies, but "mailto:"
        // splits into a single part and falls through. Once matched, the URL is consumed even when
        // no mail app exists, and a toast is shown instead.
        if (url.startsWith("mailto") && url.split(":").length >= 2) {
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            if (!ActivityUtils.startActivityInNewTask(mail)) {
                ActivityUtils.showToastRes(ResUtils.getStringId("m4399_webview_unsupported_scheme"));
            }
            return true;
        }

        return false;
    }

    private boolean handleSms(String url) {
        if (url.startsWith("sms") && url.split(":").length >= 2) {
            // Keeps only the text between the first and second ':' and rewrites it as smsto:. For
            // example, "sms:123?body=hi" becomes "smsto:123?body=hi". If no activity can start, it
            // returns false and later handlers or the default load get the URL.
            String number = url.split(":")[1];

            number = "smsto:" + number;
            Intent sms = new Intent(Intent.ACTION_SENDTO);
            sms.setData(Uri.parse(number));
            return ActivityUtils.startActivityInNewTask(sms);
        }

        return false;
    }

    private boolean handleTel(String url) {
        if (url.startsWith("tel") && url.split(":").length >= 2) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            // A start failure returns false.
            return ActivityUtils.startActivityInNewTask(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        }
        return false;
    }

    /**
     * Immediately release the object only when destroy the web view that will no use anymore.
     * It would not reuse the instance anymore after release.
     * <p/>
     * 该方法由 webView.destroy() 全权负责调用
     */
    void release() {
        // Removing the timeout's callbacks keeps a pending run from reading the view reference
        // that is nulled below.
        interceptors = null;
        if (timeoutTask != null) {
            timeoutTask.reset();
            timeoutTask = null;
        }

        webView = null;
        context = null;
    }

    void setInterceptors(UrlInterceptor... interceptors) {
        // Installing a new set re-arms interception even after an earlier intercept ended it.
        this.interceptors = interceptors;
        interceptorDone = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Support.log.d("++++++  onPageFinished: {0}", url);

        // images may have been deferred until the page finished loading
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }

        // reset to default
        if (timeoutTask != null) {
            // An empty url makes the queued timeout return early when it fires. The callback
            // itself stays queued.
            timeoutTask.url = "";
        }

        view.requestFocus();

        // clear the history once the entry page has finished loading.
        if (url.equals(webView.entryUrl)) {
            // Compares with the resolved entryUrl. A load that ends on a different URL, such as
            // after a redirect, keeps its history.
            view.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Support.log.d(">>>>>>  onPageStarted : {0}", url);

        // Recorded before interception, so the timeout always compares against the newest start.
        currentUrl = url;

        if (handleInterceptors(view, url)) {
            return;
        }

        if (timeoutTask != null) {
            // Scheduling replaces any earlier pending timeout, so only the latest start is timed.
            timeoutTask.schedule(url);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This overload acts only below M. The request-based overload covers M and above, so each
        // error is handled once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Uri url = Uri.parse(failingUrl);
            String host = url.getHost();
            boolean ignoredEx = ignoredHosts.contains(host);
            Support.log.d("=====-  onReceivedError: {0}, {1}, {2}, {3}",
                    description,
                    failingUrl,
                    errorCode,
                    ignoredEx);

            if (handleInterceptors(view, failingUrl)) {
                return;
            }

            // return if should ignore these error.
            if (ignoreNetErrors && (description.equals("net::ERR_FAILED")
                    || description.equals("net::ERR_NAME_NOT_RESOLVED")
                    || description.equals("net::ERR_CONNECTION_ABORTED")
                    || description.equals("net::ERR_UNKNOWN_URL_SCHEME"))) {
                return;
            }

            if (ignoredEx) {
                Support.log.d("ignore received error: {0}", failingUrl);
                return;
            }

            // Reported before the listener is notified, the reverse of the order in the M+
            // overload.
            NetworkClient.getHttpStack().reportCustomError(failingUrl,
                    errorCode);

            // This callback has no main-frame flag, so any reported failure blanks the page.
            if (webView.errorListener != null) {
                view.loadUrl("about:blank");
                webView.errorListener.onWebError(failingUrl,
                        networkErrorMessage(description));
            }
        }
    }

    /**
     * Note that this method will not take effect on android 5.x or lower.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String url = request.getUrl().toString();
            String host = Uri.parse(url).getHost();
            boolean ignoredEx = ignoredHosts.contains(host);
            String description = error.getDescription().toString();
            int code = error.getErrorCode();
            Support.log.d("======  onReceivedError: {0}, {1}, {2}, {3}", description, url, code, ignoredEx);

            if (handleInterceptors(view, url)) {
                return;
            }

            // return if should ignore these error.
            if (ignoreNetErrors && (description.equals("net::ERR_FAILED")
                    || description.equals("net::ERR_NAME_NOT_RESOLVED")
                    || description.equals("net::ERR_CONNECTION_ABORTED")
                    || description.equals("net::ERR_UNKNOWN_URL_SCHEME"))) {
                return;
            }

            if (ignoredEx) {
                Support.log.d("ignore received error: {0}", url);
                return;
            }

            // Only main-frame failures blank the page and notify the listener. Failures of
            // sub-resources are only reported.
            if (webView.errorListener != null && request.isForMainFrame()) {
                view.loadUrl("about:blank");
                webView.errorListener.onWebError(url,
                        networkErrorMessage(description));
            }

            NetworkClient.getHttpStack().reportCustomError(url,
                    code);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Each HTTP error response's status code goes to the network stack. The default handling
        // still runs afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            int statusCode = errorResponse.getStatusCode();
            Support.log.d("======  onReceivedHttpError: {0}, {1}, {2}",
                    url,
                    request.getRequestHeaders(),
                    statusCode);

            NetworkClient.getHttpStack().reportHttpError(url,
                    statusCode);
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        Support.log.d("======  onReceivedSslError: {0}", error);
        // The default WebViewClient handling cancels the load on an SSL error.
        super.onReceivedSslError(view, handler, error);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The chain stops at the first handler that returns true. For example, "tel:123" is taken
        // by handleTel and never reaches the interceptors.
        if (DeviceUtils.sdkInt >= 21) {
            String url = request.getUrl().toString();
            Support.log.d("++++++  shouldOverrideUrlLoading: {0}", url);

            return handleSms(url)
                    || handleTel(url)
                    || handleMailto(url)
                    || handleApkDownload(view, url)
                    || handleInterceptors(view, url)
                    || super.shouldOverrideUrlLoading(view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Same handler chain as the request-based overload, for callers that pass the URL as a
        // string.
        Support.log.d("******  shouldOverrideUrlLoading: {0}", url);

        return handleSms(url)
                || handleTel(url)
                || handleMailto(url)
                || handleApkDownload(view, url)
                || handleInterceptors(view, url)
                || super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Runnable posted on the main looper. An empty url means the task is disarmed.
     */
    private class LoadTimeoutTask implements Runnable {
        private final Handler handler;
        private String url;

        LoadTimeoutTask() {
            this.handler = new Handler(Looper.getMainLooper());
        }

        void reset() {
            url = "";
            // Removes every callback and message on this handler, not just this task.
            handler.removeCallbacksAndMessages(null);
        }

        void schedule(String url) {
            // Goes through the outer timeoutTask field. Callers invoke this only while that field
            // is non-null, so it refers to this instance.
            handler.removeCallbacks(timeoutTask);
            timeoutTask.url = url;

            // callback on timeout: 30s
            handler.postDelayed(timeoutTask, 30 * 1000);
        }

        @Override
        public void run() {
            // Empty after onPageFinished, reset or interception, so a late run does nothing.
            if (TextUtils.isEmpty(url)) {
                return;
            }

            // failed to load url current
            if (url.equals(currentUrl) && webView.errorListener != null) {
                // stop loading the page
                webView.stopLoading();

                // The timed-out URL is reported with the localized timeout message. Unlike the
                // error callbacks, this path does not blank the page.
                webView.errorListener.onWebError(url, ResUtils.getString(ResUtils.getStringId("m4399_network_error_timeout")));
            }
        }
    }
}
