package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

import cn.m4399.operate.util.Filter;

/**
 * A Url filter, used to filter urls loaded in {@link AlWebView}.
 * <p>When such a url is to be filtered, its loading is stopped and
 * the method {@code intercept()} will be called. In this method, the consumer can do
 * something, like broadcasting an event, or starting an activity, etc.</p>
 */
public interface UrlInterceptor extends Filter<String> {
    /**
     * Do something when the url should be intercepted.
     *
     * @param host The <code>WebView</code> which contains the url to filter.
     * @param url  The url to filter.
     * @return Whether interception should stop for the urls loaded afterwards.
     */
    boolean intercept(WebView host, String url);

    /**
     * Test whether the <code>url</code> should be intercepted or not.
     *
     * @param url the url to filter.
     * @return Whether the <code>url</code> should be intercepted or not.
     */
    boolean shouldIntercept(String url);
}
