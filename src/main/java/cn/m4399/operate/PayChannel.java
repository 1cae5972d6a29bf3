/*
 * Places a recharge order for one channel. of returns a plain delegate, or for card channels a
 * CardChannel whose confirmation runs before the same pay. pay writes the channel into the order
 * and posts it with device, user, money, mark, coupon and card data. On a server order id it saves
 * the order to history as status 2, opens the returned pay URL when it can, and answers success.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * A payment channel: makes the order on the server, then hands its pay page to the channel's app
 * or browser. The outcome arrives later through the status inquiry, so a made order reports 2
 * (processing).
 */
public class PayChannel {

    /**
     * What callers hold: one pay call that answers a PayStatus through its callback.
     */
    public interface Delegate {
        void pay(AbsActivity context, PayOrder order, ResultCallback<PayStatus> callback);
    }

    private final PayItem item;

    public PayChannel(PayItem item) {
        this.item = item;
    }

    public static Delegate of(PayItem item) {
        final PayChannel channel = new PayChannel(item);
        // Each call wraps the item in a new PayChannel; only item.card picks the delegate.
        return item.card ? new CardChannel(channel) : new Delegate() {
            @Override
            public void pay(AbsActivity context, PayOrder order, ResultCallback<PayStatus> callback) {
                channel.pay(context, order, callback);
            }
        };
    }

    public void pay(final AbsActivity context, final PayOrder order, final ResultCallback<PayStatus> callback) {
        // The order object is changed in place: channel fields before the request, payId and
        // payable after an order id comes back.
        order.channelId = item.key;
        order.channelName = item.name;
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("uid", SdkProvider.getInstance().getUser().uid);
        params.put("channel", item.key);
        params.put("money", String.valueOf(order.money));
        params.put("mark", order.mark);
        params.put("commodity", String.valueOf(order.commodity));
        // A null coupon or card info is sent as an empty string, not left out.
        params.put("coupon_id", order.couponId == null ? "" : order.couponId);
        params.put("card", order.cardInfo == null ? "" : order.cardInfo);
        RequestBuilder.post().setUrl("https://m.api.example/openapiv2/pay-order.html")
                .enableLogging(PayManager.LOG).addBodyParams(params)
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> result) {
                        JSONObject json = result.isSuccess() ? result.getData().getJson() : null;
                        // A transport failure and an answer without order_id are handled alike.
                        // The callback gets PayStatus 3 with the result's message as tip, and
                        // nothing is saved or opened.
                        if (json == null || TextUtils.isEmpty(json.optString("order_id"))) {
                            callback.onResult(new Result<>(result, new PayStatus(3).setTip(result.getMessage())));
                            return;
                        }
                        order.payId = json.optString("order_id");
                        // Without a "payable" field the order keeps its full money; money 30 stays
                        // payable 30.
                        order.payable = json.optInt("payable", order.money);
                        OrderHistoryStore history = PayManager.getInstance().getOrderHistory();
                        // With no history store the order is not recorded, but the flow goes on.
                        if (history != null) {
                            history.save(order, 2);
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("pay_url")));
                        // The pay page opens only while the activity is alive and some app can
                        // handle the URL. Otherwise it is skipped, and the callback still gets
                        // success with status 2.
                        if (Checks.isActivityAlive(context) && Checks.canResolveIntent(intent)) {
                            context.startActivity(intent);
                        }
                        callback.onResult(new Result<>(Result.SUCCESS, new PayStatus(2)));
                    }
                });
    }

    /**
     * Card channels confirm once, then order with the card filled in.
     */
    static class CardChannel extends PayCardConfirmer {
        private final PayChannel channel;

        CardChannel(PayChannel channel) {
            this.channel = channel;
        }

        /**
         * Pays through the wrapped channel exactly as a non-card channel does, once the confirmer
         * calls this.
         */
        @Override
        protected void onConfirmed(AbsActivity context, PayOrder order, ResultCallback<PayStatus> callback) {
            channel.pay(context, order, callback);
        }
    }
}
