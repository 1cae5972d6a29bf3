package cn.m4399.operate.support.component.webview;

/**
 * Told by {@link AlWebView} when its page fails: load errors, timeout or an error title.
 */
public interface WebErrorListener {
    void onWebError(String url, String description);
}
