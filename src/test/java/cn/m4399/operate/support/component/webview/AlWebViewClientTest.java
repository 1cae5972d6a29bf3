/*
 * Builds an AlWebView on a fresh activity and takes the WebViewClient that Robolectric recorded on
 * its inner WebView, then calls the client's callbacks directly. The URL tests check that tel, sms
 * and mailto links become system intents, that the interceptor fires once, that plain links are
 * left to the WebView, and that apk links go to DownloadManager. The error tests check that only
 * main-frame failures, page timeouts and error-like titles reach the error listener and blank the
 * page. setUp loads an entry URL with an error listener and an interceptor that record into the
 * two lists, so every test starts from the same page.
 */
package cn.m4399.operate.support.component.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

@RunWith(RobolectricTestRunner.class)
public class AlWebViewClientTest {
    private AlWebView page;
    private WebView web;
    private AlWebViewClient client;
    /**
     * Each entry is the failing URL, a space, then the description.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * URLs handed to the interceptor's intercept method.
     */
    private final List<String> intercepted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Support keeps the first context it is given; earlier tests' applications are stale.
        Field context = Support.class.getDeclaredField("appContext");
        context.setAccessible(true);
        // Points Support at this test's application so resource lookups resolve against the live
        // one.
        context.set(null, RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with a null attribute set; the inner WebView is found by its resource id.
        page = new AlWebView(activity, null);
        web = page.findViewById(ResUtils.getIdRes("m4399_native_webview"));
        // AlWebView installs its own client, so the recorded client can be cast and called
        // directly.
        client = (AlWebViewClient) Shadows.shadowOf(web).getWebViewClient();
        // Loading the entry URL makes it the WebView's last loaded URL, which the error tests
        // compare against.
        page.loadWithInterceptors("https://page.example/entry", new WebErrorListener() {
            @Override
            public void onWebError(String url, String description) {
                errors.add(url + " " + description);
            }
        }, new UrlInterceptor() {
            @Override
            public boolean accept(String url) {
                // accept defers to shouldIntercept, so both agree on which URLs match.
                return shouldIntercept(url);
            }

            @Override
            public boolean intercept(WebView host, String url) {
                intercepted.add(url);
                return true;
            }

            @Override
            public boolean shouldIntercept(String url) {
                // Only URLs containing "/close" match.
                return url.contains("/close");
            }
        });
    }

    /**
     * Removes and returns the next recorded intent, or null when none is left.
     */
    private static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void schemesInterceptorsAndApkLinksAreHandledByTheClient() {
        // Returns true to keep tel links out of the WebView; they become an ACTION_DIAL intent
        // with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086"));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The sms link is sent as ACTION_SENDTO with the scheme changed to smsto and the number
        // kept.
        assertEquals("smsto:10086", sms.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@page.example"));
        assertEquals("mailto:help@page.example", nextStarted().getDataString());

        // The first matching url is intercepted; the interceptor's true answer ends interception.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://page.example/close?a=1"));
        // A second matching URL is no longer intercepted, and intercept ran only once.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://page.example/close?a=2"));
        assertEquals(1, intercepted.size());
        // A plain https link returns false so the WebView loads it, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://page.example/next"));
        assertNull(nextStarted());

        // A link ending in .apk is consumed and queued as one DownloadManager request.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://page.example/game.apk"));
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, Shadows.shadowOf(dm).getRequestCount());
    }

    /**
     * A WebResourceRequest whose only inputs that vary are the URL and the main-frame flag; it is
     * never a redirect or a gesture and always uses GET.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    /**
     * A connection error whose description reads like a refused connection.
     */
    private static WebResourceError refused() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
    }

    @Test
    public void onlyAFailedPageReplacesThePage() {
        // A picture of the page that fails to load leaves the page as it is.
        client.onReceivedError(web, request("https://page.example/logo.png", false), refused());
        assertTrue(errors.isEmpty());
        // The page keeps its entry URL when a subresource fails.
        assertEquals("https://page.example/entry", Shadows.shadowOf(web).getLastLoadedUrl());

        // A main-frame failure is reported once, with the entry URL first, and the WebView then
        // loads about:blank.
        client.onReceivedError(web, request("https://page.example/entry", true), refused());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("https://page.example/entry "));
        assertEquals("about:blank", Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void timeoutAndErrorTitlesReachTheErrorListener() {
        // Starting a page arms a timeout; advancing the looper 31 s fires it, and the listener
        // gets the timeout text.
        client.onPageStarted(web, "https://page.example/entry", null);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("https://page.example/entry " + ResUtils.getString(ResUtils.getStringId("m4399_network_error_timeout")), errors.get(0));

        // A page title of "404 Not Found" is reported as an error with that title and blanks the
        // page.
        Shadows.shadowOf(web).getWebChromeClient().onReceivedTitle(web, "404 Not Found");
        assertEquals("https://page.example/entry 404 Not Found", errors.get(1));
        assertEquals("about:blank", Shadows.shadowOf(web).getLastLoadedUrl());

        // An ordinary title reports nothing, so the count stays at two.
        Shadows.shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Welcome");
        assertEquals(2, errors.size());
    }
}
