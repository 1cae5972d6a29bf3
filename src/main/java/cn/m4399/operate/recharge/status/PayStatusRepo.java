/*
 * Sends the pay-status and coupon requests and keeps the last successful status in memory.
 * loadStatus stores the parsed PayStatusInfo before passing the result on, so the callback can
 * already read getStatus and hasData. A failed load keeps whatever was stored before. fetchCoupon
 * hands its callback straight to the request and stores nothing, and clear drops the stored
 * status.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;

/**
 * Loads the payment status and requests coupons from the server.
 */
public class PayStatusRepo {

    private PayStatusInfo status;

    public void loadStatus(final ResultCallback<PayStatusInfo> callback) {
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("vip_level", PayManager.getInstance().getRechargeInfo().getVipInfo().level);
        PayOrder order = PayManager.getInstance().getPayOrder();
        // With no current order, the money field is sent as an empty string rather than left out.
        params.put("money", order == null ? "" : String.valueOf(order.money));
        RequestBuilder.post().setUrl("https://m.api.example/openapiv2/pay-status.html")
                .enableLogging(PayManager.LOG).addBodyParams(params)
                .sendAs(PayStatusInfo.class, new ResultCallback<PayStatusInfo>() {
                    @Override
                    public void onResult(Result<PayStatusInfo> result) {
                        if (result.isSuccess()) {
                            status = result.getData();
                        }
                        callback.onResult(result);
                    }
                });
    }

    public void fetchCoupon(String couponId,
                            final ResultCallback<JsonResponseHandler> callback) {
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("cid", couponId);

        RequestBuilder.post().setUrl("https://api.example/openapiv2/gbcoupon-get.html")
                .enableLogging(PayManager.LOG).addBodyParams(params)
                .sendAs(JsonResponseHandler.class, callback);
    }

    public boolean hasData() {
        // True only when a status has loaded and its pending order list is non-empty; regular
        // orders alone do not count.
        return status != null && status.hasPending();
    }

    public PayStatusInfo getStatus() {
        return status;
    }

    public void clear() {
        status = null;
    }
}
