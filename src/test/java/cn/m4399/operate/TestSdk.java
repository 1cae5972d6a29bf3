package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import local.server.LocalServer;
import local.server.RechargeEndpoints;

import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.util.ResUtils;

/** The SDK started over a game activity with a user logged in, and view helpers for the tests. */
final class TestSdk {
    /** The game started (the SDK with it, against the local server), then a user logged in as LoginKit does: the agreement agreed, the web login page. */
    static Activity startAndLogin() throws Exception {
        return startAndLogin("tester");
    }

    /** The same for a user of that name: the SDK's prefs outlive a test, a new user has none. */
    static Activity startAndLogin(String name) throws Exception {
        RechargeEndpoints.install(LocalServer.start());
        Activity game = LoginKit.startSdk();
        LoginKit.login(name);
        // The login ends with its coupon popup: what a test shows comes after it.
        RechargeTest.await(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        return game;
    }

    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Dialog dialog, int textRes) {
        find(dialog.getWindow().getDecorView(), ResUtils.getString(textRes)).performClick();
    }

    static void clickText(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    /** The web view of a web dialog (its AlWebView's own WebView). */
    static WebView webView(Dialog dialog) throws Exception {
        java.lang.reflect.Field field = cn.m4399.operate.support.app.BaseDialog.class.getDeclaredField("webView");
        field.setAccessible(true);
        return first((View) field.get(dialog));
    }

    private static WebView first(View root) {
        if (root instanceof WebView) return (WebView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            WebView found = first(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
