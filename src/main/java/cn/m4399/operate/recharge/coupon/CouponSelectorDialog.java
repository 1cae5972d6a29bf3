/*
 * Shows the session's coupon-select page in an OrientationDialog with progress style 2, and in
 * initData registers a bridge object the page calls under "opeNativeApi". The bridge feeds the
 * page device, order and user data, passes actions, stats and domain lookups to SDK services, and
 * on couponSelector stores the usable coupons in PayManager, then reports the chosen id. That
 * report goes to the dialog's callback, which forwards it to the caller's listener and dismisses
 * the dialog. Bridge methods run on a WebView background thread, so any step touching views is
 * posted with runOnUiThread.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup.LayoutParams;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionHandler;
import cn.m4399.operate.Coupon;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkClient;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The coupon selector of the recharge page: a web page at the session's coupon-select URL that
 * lists the user's coupons for this order and hands the chosen coupon id back.
 */
public class CouponSelectorDialog extends OrientationDialog {
    /**
     * The coupon already chosen when the selector opens; null means none, which also makes the
     * bridge send a null couponId to the page.
     */
    private final String couponId;
    /**
     * Receives the coupon id the page picks, on the UI thread, just before the dialog closes.
     */
    private final ResultCallback<String> listener;

    public CouponSelectorDialog(Activity activity, String couponId, ResultCallback<String> listener) {
        super(activity,
                PayManager.getInstance().getRechargeSession().couponSelectUrl,
                2,
                new AbsDialog.Builder().setMessage(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(ResUtils.getStyleId("m4399.Operate.Pay.ViceDialog.Theme")));
        this.couponId = couponId;
        this.listener = listener;
    }

    @Override
    protected void initData() {
        super.initData();
        // The page tells the chosen coupon through "opeNativeApi"; choosing closes the selector.
        webView.addJavascriptInterface(new CouponSelectorJsInterface(getOwnerActivity(), webView, couponId,
                couponId != null, new ResultCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                // The listener is told first, so it has the new coupon id before the dialog goes
                // away; the call arrives on the UI thread because couponSelector posts it.
                listener.onResult(result);
                dismiss();
            }
        }, null), "opeNativeApi");
    }

    @Keep
    static class CouponSelectorJsInterface {

        /**
         * When false, sdk() sends couponId as null whatever activelySelectiveCouponId holds.
         */
        private final boolean couponSelectChanged;
        private final String activelySelectiveCouponId;
        private final Activity activity;
        private final AlWebView alWebView;
        private final ResultCallback<String> listener;
        /**
         * May be null; this dialog passes null, so after obtaining coupons only the page itself is
         * refreshed.
         */
        private final ResultCallback<Void> refreshListener;

        public CouponSelectorJsInterface(Activity activity,
                                     AlWebView alWebView,
                                     String activelySelectiveCouponId,
                                     boolean couponSelectChanged,
                                     ResultCallback<String> listener,
                                     ResultCallback<Void> refreshListener) {
            this.activity = activity;
            this.alWebView = alWebView;
            this.activelySelectiveCouponId = activelySelectiveCouponId;
            this.couponSelectChanged = couponSelectChanged;
            this.listener = listener;
            this.refreshListener = refreshListener;
        }

        /**
         * Answers the page's request for the environment as one JSON object string; the order's
         * original amount lets the page judge which coupons apply.
         */
        @JavascriptInterface
        public String sdk() throws JSONException {
            JSONStringer jsonStringer = new JSONStringer()
                    .object()
                    .key("device").value(SdkProvider.getInstance().getDeviceIdentifier())
                    .key("env").value(SdkProvider.getInstance().getEncryptedDeviceId())
                    .key("versionName").value(AppUtils.getAppVersionName())
                    .key("versionCode").value(AppUtils.getAppVersionCode())
                    .key("ua").value(Support.getOptions().getUserAgent())
                    .key("isPortrait").value(SdkHolder.getInstance().getConfig().isPortrait())
                    .key("couponId").value(couponSelectChanged ? activelySelectiveCouponId : null)
                    .key("money").value(PayManager.getInstance().getPayOrder().getOriginMoney());

            return jsonStringer.endObject().toString();
        }

        /**
         * Reads the current user from SdkProvider on each call, so the page sees a login change
         * made while the dialog is open; accountType falls back to "4399" when nothing is stored.
         */
        @JavascriptInterface
        public String user() throws JSONException {
            UserModel userInfo = SdkProvider.getInstance().getUser();
            return new JSONStringer()
                    .object()
                    .key("uid").value(userInfo.uid)
                    .key("accessToken").value(userInfo.accessToken)
                    .key("state").value(userInfo.state)
                    .key("avatar").value(userInfo.avatar)
                    .key("nick").value(userInfo.nick)
                    .key("name").value(userInfo.name)
                    .key("server").value(userInfo.server)
                    .key("accountType").value(PrefUtil.getString("key_login_type", "4399"))
                    .endObject()
                    .toString();
        }

        /**
         * Opens the coupon-claim dialog for the given user id on the UI thread, since this call
         * arrives on a WebView thread.
         */
        @JavascriptInterface
        public void couponObtain(final String userId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final CouponResultDialog dialog = new CouponResultDialog(activity,
                            SdkProvider.getInstance().getConfig().viceConfig.url, false,
                            userId,
                            true);
                    // show and setOnDismissListener run in the same UI-thread task, so the dialog
                    // cannot be dismissed before the listener is set.
                    dialog.show();

                    // Just refresh when this dialog dismissed.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (alWebView != null) {
                                // Asks the page to reload its list so newly obtained coupons
                                // appear.
                                alWebView.invokeJs("opeApi.onRefresh");
                            }
                            if (refreshListener != null) {
                                refreshListener.onResult(Result.SUCCESS);
                            }
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void kickOut(String temp) throws JSONException {
            // Malformed JSON throws JSONException back to the bridge before any dialog is shown; a
            // missing "toast" key gives an empty message.
            JSONObject res = new JSONObject(temp);
            AccountHelper.showFailDialog(
                    SdkProvider.getInstance().getTopActivity(),
                    606,
                    res.optString("toast"));
        }

        @JavascriptInterface
        public void performAction(String info) throws JSONException {
            // The page describes the action as JSON; ActionHandler parses it and starts it from
            // the dialog's owning activity.
            ActionHandler.ActionInfo actionInfo = new ActionHandler.ActionInfo();
            actionInfo.parse(new JSONObject(info));

            ActionHandler.startWithInfo(activity, actionInfo);
        }

        @JavascriptInterface
        public String lookupUrl(String url) {
            // Lets the page resolve URLs through the same HTTP stack the SDK uses.
            return NetworkClient.getHttpStack().resolveUrl(url);
        }

        @JavascriptInterface
        public void reportDomain(String url, int result) {
            // Reports a page's request result for a URL to that same stack.
            NetworkClient.getHttpStack().reportCustomError(url, result);
        }

        @JavascriptInterface
        public void couponSelector(String original) throws JSONException {
            // Expects an object with useAbleList, coupon_id, best_coupon_id and coupon_pos;
            // malformed JSON throws before PayManager is touched.
            final JSONObject object = new JSONObject(original);
            final List<Coupon> satisfyConditionCoupons = new ArrayList<Coupon>();
            JSONArray jsonArray = object.optJSONArray("useAbleList");
            // A missing or empty useAbleList leaves the list empty, so the stored coupons are then
            // cleared; with two entries, exactly those two replace the old list.
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.parse(jsonArray.optJSONObject(i));
                    satisfyConditionCoupons.add(coupon);
                }
            }
            // Store coupons in the payment.
            PayManager.getInstance().getCoupons().clear();
            PayManager.getInstance().getCoupons().addAll(satisfyConditionCoupons);
            // Posted to the UI thread because the listener dismisses the dialog; a missing
            // coupon_id is reported as an empty string.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(new Result<String>(Result.SUCCESS, object.optString("coupon_id")));
                }
            });

            // The stat carries the page's best coupon and its position, not the chosen coupon_id;
            // a missing coupon_pos is reported as 0.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("coupon_id", object.optString("best_coupon_id"));
            jsonObject.put("coupon_pos", object.optInt("coupon_pos"));
            StatHelper.report(108, String.valueOf(jsonObject));
        }

        @JavascriptInterface
        public void forwardEvent(int evn, String json) {
            // Passes the page's event code and JSON payload to StatHelper unchanged.
            StatHelper.postEvent(evn, json);
        }
    }
}
