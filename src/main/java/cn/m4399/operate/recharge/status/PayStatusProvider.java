/*
 * create picks a presenter from the pay result stored in PayManager. The order presenter wires the
 * channel list, the coupon button and the FAQ button to the current order, and a channel's answer
 * is stored as the new pay result before the page either refreshes or pushes an inquiry fragment.
 * The inquiry presenter asks the server on attach and stores its answer in the same place.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import cn.m4399.operate.AbsPayView;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayItem;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.PayResultPage;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.PayStatusView;
import cn.m4399.operate.PaySuccessFragment;
import cn.m4399.operate.RechargeCallback;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Chooses the presenter of the recharge page: the inquiry while a made order waits for its
 * status, the order page before any result, then the result page (success or not).
 */
public class PayStatusProvider {

    /**
     * needRefresh wins over the stored code. Otherwise code 9 (no result yet) gives the order page
     * and 0 the success page, and any other code, say 2 with needRefresh false, gives the result
     * page.
     */
    public static PayStatusPresenter create(boolean needRefresh) {
        PayStatus result = PayManager.getInstance().getPayResult();
        if (needRefresh) {
            return new InquiryPresenter();
        } else if (result.code == 9) {
            return new OrderPresenter();
        }
        return result.code == 0 ? new PaySuccessFragment() : new PayResultPage();
    }

    /**
     * A presenter that asks again each time its page resumes.
     */
    public interface PayStatusListener {
        /**
         * The hosting fragment is passed in so the presenter can redraw it once an answer arrives.
         */
        void attach(Activity activity, PayStatusFragment fragment);
    }

    /**
     * The order page: the order, the channels in their order, the coupon selector and the FAQ.
     * A channel makes the order; a made order waits for its status in the inquiry.
     */
    static class OrderPresenter extends PayStatusPresenter {
        /**
         * The layout id is looked up once, when the presenter is built.
         */
        OrderPresenter() {
            layoutId = ResUtils.getLayoutId("m4399_ope_pay_order_page");
        }

        @Override
        public void init(final AbsActivity activity, final View root, final PayStatusView view) {
            final PayManager manager = PayManager.getInstance();
            final PayOrder order = manager.getPayOrder();
            ((TextView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_order_commodity"))).setText(order.commodity);
            ((TextView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_order_money"))).setText(
                    order.money + ResUtils.getString(ResUtils.getStringId("m4399_ope_yuan")));
            // The adapter and the click handler share this list, so a click position maps straight
            // to its PayItem.
            final List<PayItem> channels = manager.getRechargeSession().getChannels();
            ListView list = root.findViewById(ResUtils.getIdRes("m4399_ope_pay_order_channels"));
            list.setAdapter(new ArrayAdapter<>(activity, ResUtils.getLayoutId("m4399_ope_pay_channel_item"), channels));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    PayItem item = channels.get(position);
                    // The chosen channel is stored in the session before paying, and a channel
                    // that is also a view is first set up on the page's root.
                    manager.getRechargeSession().channelConfig = item;
                    PayChannel.Delegate channel = PayChannel.of(item);
                    if (channel instanceof AbsPayView) {
                        ((AbsPayView) channel).onViewCreated(activity, root, false, false, null, null);
                    }
                    channel.pay(activity, order, new ResultCallback<PayStatus>() {
                        @Override
                        public void onResult(Result<PayStatus> result) {
                            manager.setPayResult(result.getData());
                            // Code 2 pushes a fresh status fragment flagged to refresh, which
                            // create turns into the inquiry. Any other code asks the view to
                            // refresh, with the new result already stored.
                            if (result.getData().code == 2) {
                                Bundle args = new Bundle();
                                args.putBoolean("PayStatusFragment.KEY_NEED_REFRESH", true);
                                PayStatusFragment inquiry = new PayStatusFragment();
                                inquiry.setArguments(args);
                                activity.addFragment(inquiry, false);
                            } else {
                                view.refresh();
                            }
                        }
                    });
                }
            });
            root.findViewById(ResUtils.getIdRes("m4399_ope_pay_order_coupon")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current coupon id is passed in, and the selector's answer replaces it on
                    // the order; it becomes an empty string when the page sends no "coupon_id".
                    new CouponSelectorDialog(activity, order.couponId, new ResultCallback<String>() {
                        @Override
                        public void onResult(Result<String> result) {
                            order.couponId = result.getData();
                        }
                    }).show();
                }
            });
            root.findViewById(ResUtils.getIdRes("m4399_ope_pay_order_faq")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FaqFragment.open(activity);
                }
            });
            // The pay status and tips of this user, before the recharge.
            manager.loadStatus(new RechargeCallback() {
                @Override
                public void onChecked(int code, String message) {
                    // The loaded status is only logged here; nothing on the page changes.
                    PayManager.LOG.debug("status loaded: {0}, {1}", code, message);
                }
            });
        }
    }

    /**
     * Shows the made order as processing and, each time the page resumes, asks the server for its
     * status; an answer shows the result page.
     */
    static class InquiryPresenter extends PayResultPage implements PayStatusListener {
        @Override
        public void attach(Activity activity, final PayStatusFragment fragment) {
            // The status shown before asking is captured now, so the new retryCount is one more
            // than that: a previous count of 2 gives 3.
            final PayStatus previous = PayManager.getInstance().getPayResult();
            OrderHistoryStore.inquire(PayManager.getInstance().getPayOrder().payId, new ResultCallback<Integer>() {
                @Override
                public void onResult(Result<Integer> result) {
                    // A failed inquiry leaves the stored result and the page as they are; the next
                    // resume asks again.
                    if (!result.isSuccess()) {
                        return;
                    }
                    // The server's status code and message become the new result, which the
                    // fragment's refresh then draws.
                    PayStatus status = new PayStatus(result.getData()).setTip(result.getMessage());
                    status.retryCount = previous.retryCount + 1;
                    PayManager.getInstance().setPayResult(status);
                    fragment.refresh();
                }
            });
        }
    }
}
