/*
 * Gives web pages a JavaScript-callable logout that hands the actual work to the main thread.
 */
package cn.m4399.operate.extension.index;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AccountHelper;

/**
 * Holder of the account actions a corner page may take.
 */
public class BaseCornerFragment {

    public static class AccountActionJsInterface {
        @JavascriptInterface
        public void logout() {
            // JavaScript interface methods run on a WebView background thread, so the logout is
            // posted to the main looper instead of run here.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AccountHelper.logout();
                }
            });
        }
    }
}
