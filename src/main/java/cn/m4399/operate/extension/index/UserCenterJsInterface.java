/*
 * Bridges a user-center web page to native code. Methods that touch views or dialogs move to the
 * UI thread through onUi, while getExtra and getUser answer on the calling thread. The owner
 * supplies the activity, the page's web view, the hosting dialog, an extra string for the page and
 * a ready callback. Results reach the page again by invoking JavaScript functions on the web view.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONStringer;

import cn.m4399.operate.MessageApi;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * "opeNativeApi": how a user-center page talks back. Each call runs on the UI thread.
 */
public class UserCenterJsInterface {
    private final Activity activity;
    private final AlWebView webView;
    /**
     * The dialog that hosts this page; hideFab cancels it.
     */
    private final Dialog dialog;
    private final String extra;
    /**
     * Fired on the UI thread each time the page calls ready.
     */
    private final ResultCallback<Void> readyCallback;

    public UserCenterJsInterface(Activity activity, AlWebView webView, Dialog dialog, String extra,
                                 ResultCallback<Void> readyCallback) {
        this.activity = activity;
        this.webView = webView;
        this.dialog = dialog;
        this.extra = extra;
        this.readyCallback = readyCallback;
    }

    /**
     * JavaScript interface calls arrive off the main thread, and views may only be touched on the
     * main thread, so every UI action goes through here.
     */
    private void onUi(Runnable task) {
        activity.runOnUiThread(task);
    }

    /**
     * The page has loaded and is ready for the native events.
     */
    @JavascriptInterface
    public void ready() {
        onUi(new Runnable() {
            @Override
            public void run() {
                readyCallback.onResult(Result.SUCCESS);
            }
        });
    }

    @JavascriptInterface
    public String getExtra() {
        // Answered straight on the calling thread; the string is fixed at construction, so no
        // hand-off is needed.
        return extra;
    }

    @JavascriptInterface
    public String getUser() {
        // Builds a two-key object with the current user's uid and state.
        UserModel user = SdkProvider.getInstance().getUser();
        try {
            return new JSONStringer().object().key("uid").value(user.uid).key("state").value(user.state)
                    .endObject().toString();
        } catch (JSONException e) {
            // Falls back to an empty object, so the page still gets parseable JSON.
            return "{}";
        }
    }

    /**
     * Closes this page and the windows opened over it.
     */
    @JavascriptInterface
    public void close() {
        onUi(new Runnable() {
            @Override
            public void run() {
                WindowLayoutHelper.sendCloseBroadcasts(activity);
            }
        });
    }

    @JavascriptInterface
    public void openInfoCenter(final String url) {
        onUi(new Runnable() {
            @Override
            public void run() {
                // The title is looked up by resource name each time a page is opened.
                new InfoCenterDialog(activity, ResUtils.getString(
                        ResUtils.getStringId("m4399_ope_uc_information_center")), url).show();
            }
        });
    }

    /**
     * The complaint list, in the information center.
     */
    @JavascriptInterface
    public void openComplaint() {
        // The page address is fetched first, and the callback opens it through openInfoCenter,
        // which does its own UI-thread hand-off, so this method needs no onUi. A reply without a
        // url gives the empty string through optString.
        new MessageApi().requestPage("complaintList", new ResultCallback<JsonResponseHandler>() {
            @Override
            public void onResult(Result<JsonResponseHandler> result) {
                if (result.isSuccess()) {
                    openInfoCenter(result.getData().getJson().optString("url"));
                } else {
                    ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_coupon_network_abnormal"));
                }
            }
        });
    }

    @JavascriptInterface
    public void openVice(final String url) {
        onUi(new Runnable() {
            @Override
            public void run() {
                new ViceDialog(activity, url, false).show();
            }
        });
    }

    /**
     * Asks to bind a phone for a coupon; the page hears opeApi.onCouponVerified once bound.
     */
    @JavascriptInterface
    public void verifyCoupon(final String title, final String content, final String button, final String phone) {
        onUi(new Runnable() {
            @Override
            public void run() {
                new CouponVerifyDialog(activity, title, content, button, phone, true, new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        // The result is not inspected; the page's handler is invoked with no
                        // arguments.
                        webView.invokeJs("opeApi.onCouponVerified");
                    }
                }).show();
            }
        });
    }

    /**
     * The page's own setting of the ball: hidden now, and at start-up too when asked.
     */
    @JavascriptInterface
    public void hideFab(final boolean hideOnStartUp) {
        onUi(new Runnable() {
            @Override
            public void run() {
                // The choice is saved before the dialog closes, so it holds after the page goes
                // away.
                SdkProvider.getInstance().getFabController().saveHideChoice(hideOnStartUp);
                // Cancelling only while it is showing avoids a second cancel. cancel rather than
                // dismiss also runs any cancel listener on the dialog.
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
    }
}
