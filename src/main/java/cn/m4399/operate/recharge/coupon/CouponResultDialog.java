/*
 * Shows a web page in a full-width, cancelable dialog built on OrientationDialog, using the
 * translucent or the opaque theme depending on the constructor flag. initData attaches a native
 * bridge named "opeNativeApi" to the page. It also installs a chrome client that updates the
 * loading placeholder as the page loads, and starts a progress animation on the placeholder image.
 * On each window focus change, the dialog pushes the current coupon render state into the page
 * through opeApi.couponRenderStatus, with the user's uid prefix removed.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

public class CouponResultDialog extends OrientationDialog {

    private final String userId;

    public CouponResultDialog(Activity activity, String url, boolean keepFullScreen, String userId, boolean transparent) {
        super(activity,
                url,
                2,
                new AbsDialog.Builder().setMessage(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(ResUtils.getStyleId(transparent ? "m4399.Operate.Pay.ViceDialog.Translucent.Theme" : "m4399.Operate.Pay.ViceDialog.Theme"))
                        .setWindowAnimations(ResUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog")));

        this.userId = userId;

        // keepFullScreen must be stored before show() runs, because the base class reads it there
        // and again on every rotation when it lays out the close buttons.
        setKeepFullScreen(keepFullScreen);
    }

    @Override
    protected void initData() {
        super.initData();

        // The bridge's result callback has an empty body, so results reported back through it are
        // not acted on here.
        webView.addJavascriptInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, userId, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
            }
        }), "opeNativeApi");

        webView.setWebChromeClient(new ProgressChromeClient(this, webView));

        ProgressAnimator.start(
                (ImageView) findViewById(ResUtils.getIdRes("m4399_ope_id_iv_cpb")),
                ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_c6c6c6")),
                1);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Every occurrence of the current uid followed by a hyphen is removed from the render
        // state's string form; for uid 42, "42-x" becomes "x".
        String status = SdkProvider.getInstance()
                .getGameInfo()
                .getCouponRenderState()
                .toString()
                .replaceAll(SdkProvider.getInstance().getUser().uid + "-", "");
        // The page is only notified when the web view exists, and this runs on both focus gain and
        // focus loss, before the base handling.
        if (webView != null) {
            webView.invokeJs("opeApi.couponRenderStatus", status);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    private static class ProgressChromeClient extends AlWebView.AlWebChromeClient {

        private final Dialog dialog;

        public ProgressChromeClient(Dialog dialog, AlWebView webView) {
            super(webView);

            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Every progress value is passed on together with this dialog, and the helper sets the
            // placeholder's visibility from it.
            WindowLayoutHelper.updatePlaceholderVisibility(dialog, newProgress);
        }
    }
}
