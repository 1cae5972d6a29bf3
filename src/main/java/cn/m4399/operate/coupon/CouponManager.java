/*
 * Process-wide singleton holding coupon popup state: the server response, the state value read by
 * CouponEventRegistrar, the popup-enabled flag, a ready flag and a count of received popups.
 * requestCouponPopup posts the request. On success it registers the event listener, stores the
 * response, shows the VIP coupon dialogs and reports the popup counts. On failure it stores an
 * empty response and lets DialogRecorder proceed. shouldShowPopup needs both the enabled flag and
 * a valid user.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.DialogRecorder;
import cn.m4399.operate.RechargeCallback;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds the coupon popup state, requests the popup data and reports the hidden coupons.
 */
public class CouponManager {
    private static final CouponManager instance = new CouponManager();
    /**
     * Incremented by CouponResponse.parse once per recognised popup entry; set back to zero after
     * a stat report.
     */
    private int hiddenPopupCount = 0;
    private int state;
    private boolean popupEnabled = true;
    private boolean couponReady;
    private CouponResponse couponInfo;
    private RechargeCallback callback;

    private CouponEventRegistrar eventRegistrar;

    public static CouponManager getInstance() {
        return instance;
    }

    /** Report the received popup count and the hidden coupons. */
    private void reportHiddenPostPopups() {
        // Nothing is reported when no popup was counted.
        if (hiddenPopupCount <= 0) {
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put("pop_num", hiddenPopupCount);

            CouponResponse.HiddenCoupons hiddenData = getCouponInfo().hiddenData;
            // Missing hidden data is sent as zeros and "[]" strings, so the stat always carries
            // all four keys.
            params.put("hidden_popup_num", hiddenData == null ? 0 : hiddenData.popupNum)
                    .put("hidden_coupon_num", hiddenData == null ? 0 : hiddenData.couponNum)
                    .put("hidden_coupon_ids", hiddenData == null ? "[]" : hiddenData.couponIds)
                    .put("hidden_coupon_names", hiddenData == null ? "[]" : hiddenData.couponNames);
            StatHelper.report(180, params.toString());

            // Reset only after the report call, so an exception before this keeps the count.
            hiddenPopupCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addHiddenPopup() {
        hiddenPopupCount++;
    }

    void setState(int versionState) {
        state = versionState;
    }

    public void setCouponReady(boolean couponReady) {
        this.couponReady = couponReady;
    }

    public String getConnectsKey() {
        return CouponResponse.cacheKey();
    }

    void setPopupEnabled(boolean enabled) {
        popupEnabled = enabled;
    }

    public boolean isCouponReady() {
        return couponReady;
    }

    RechargeCallback getCallback() {
        return callback;
    }

    CouponResponse getCouponInfo() {
        return couponInfo;
    }

    boolean shouldShowPopup() {
        return popupEnabled && SdkProvider.getInstance().isUserValid();
    }

    /** Requests the coupon popups and registers the coupon event listener on success. */
    void requestCouponPopup() {
        final HashMap params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        // Sends the connects string that CouponResponse.isSuccess stored for this user from an
        // earlier response, or "" when none was stored.
        params.put("connects", PrefUtil.getString(CouponResponse.cacheKey(), ""));

        RequestBuilder.post()
                .setUrl("https://service.example/openapiv2/gbcoupon-popup.html")
                .addBodyParams(params)
                .sendAs(CouponResponse.class, new ResultCallback<CouponResponse>() {
                    @Override
                    public void onResult(Result<CouponResponse> result) {
                        if (result.isSuccess()) {
                            // Registered only on success and before the dialogs show, so their
                            // open and close events already toggle popups.
                            eventRegistrar = new CouponEventRegistrar();
                            eventRegistrar.register();

                            // couponInfo is set before reportHiddenPostPopups, which reads it
                            // through getCouponInfo.
                            couponInfo = result.getData();
                            VipCouponDialogs.show();
                            reportHiddenPostPopups();
                        } else {
                            // An empty response keeps getCouponInfo non-null after a failed
                            // request.
                            couponInfo = new CouponResponse();
                            DialogRecorder.proceed(SdkProvider.getInstance().getTopActivity());
                        }
                    }
                });
    }

    int getState() {
        return state;
    }

    void unregisterEvents() {
        eventRegistrar.unregister();
    }
}
