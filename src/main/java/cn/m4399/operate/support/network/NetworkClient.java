/*
 * Holds the process-wide Volley queue, retry policy, domain-recovery stack and logger used by
 * every executor and loader in the package. init or initWithHosts must run before any request is
 * sent, because queue stays null until one of them creates it. Repeated calls keep the first
 * queue. Both methods also replace the default HTTPS socket factory used by HttpsURLConnection.
 */
package cn.m4399.operate.support.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import cn.m4399.operate.support.log.Logger2;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.network.recovery.DomainRecovery;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkClient {

    static RequestQueue queue;
    /**
     * 15,000 ms timeout, zero retries and a backoff multiplier of 1.0, so each request makes a
     * single attempt.
     */
    static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, 1.0F);
    static DomainRecovery httpStack = new DomainRecovery();
    public static Logger2 logger = LoggerFactory.getLogger("Network");

    public static void addRequest(Request<?> request) {
        // Because the tag is the class name, RequestQueue.cancelAll with that name cancels every
        // queued request of the same class.
        request.setTag(request.getClass().getName());
        request.setRetryPolicy(retryPolicy);
        queue.add(request);
    }

    public static void init(Context context) {
        if (null == queue) {
            queue = Volley.newRequestQueue(context, new HurlStack());
        }

        // A failure to build the TLS context is only printed, and the queue set up above remains
        // usable.
        try {
            initSslSocketFactory();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void initWithHosts(Context context, String[][] resolvedHosts, String[] domains,
                                     String preferredHost,
                                     DomainRecovery.DomainSwitchListener domainSwitchListener) {
        if (null == queue) {
            queue = Volley.newRequestQueue(context, new HurlStack());
        }
        // Unlike the queue, httpStack.init is called on every call, not just the first.
        httpStack.init(resolvedHosts, domains, preferredHost, domainSwitchListener);

        try {
            initSslSocketFactory();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static DomainRecovery getHttpStack() {
        return httpStack;
    }

    public static void initSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // Null trust managers select the platform's default certificate validation
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new SecureRandom());
        // Applies to HttpsURLConnection objects created afterwards in the process. This includes
        // those opened by the HurlStack built above, which is given no socket factory of its own.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
