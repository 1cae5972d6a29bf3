/*
 * Fills the result layout from the PayStatus held by PayManager. init stores the activity and
 * view, then onBindViews sets the title and calls initCommon. initCommon fetches the status, draws
 * icon, subject, colour, details and the product's tips, and wires the close button. The coupon
 * area is then hidden.
 */
package cn.m4399.operate;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.recharge.status.PayStatusPresenter;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.util.ResUtils;

/**
 * The page of a payment's result: icon, subject and details of the PayStatus, the tips for the
 * order, and the button that ends the payment and closes the recharge.
 */
public class PayResultPage extends PayStatusPresenter {
    protected PayStatusView view;
    protected AbsActivity activity;
    protected PayStatus status;

    public PayResultPage() {
        // The layout is looked up by resource name when the page is made and kept in the inherited
        // layoutId.
        layoutId = ResUtils.getLayoutId("m4399_ope_pay_result_page");
    }

    @Override
    public void init(AbsActivity activity, View root, PayStatusView view) {
        this.activity = activity;
        this.view = view;
        // The flags and markers passed here are not read by this onBindViews, which always hides
        // the coupon container.
        onBindViews(activity, root, true, true, null, null);
    }

    public void onBindViews(AbsActivity activity, View root, boolean showCoupon, boolean showFaq,
                            ExtraMarker marker, ThemeMarker payListener) {
        titleBar(activity, root).setTitle(ResUtils.getStringId("m4399_ope_pay_action_4399"));
        initCommon(root);
        // Runs after initCommon, so the coupon container is hidden whatever showCoupon says.
        root.findViewById(ResUtils.getIdRes("m4399_ope_pay_success_coupon_ll_container")).setVisibility(View.GONE);
    }

    protected PayStatus prepare() {
        // Sets the field as well as returning it, so status is filled before initCommon reads its
        // icon, subject and colour.
        return status = PayManager.getInstance().getPayResult();
    }

    protected void initCommon(View root) {
        prepare();
        ((ImageView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_status_iv_icon"))).setImageResource(status.icon);
        TextView subject = root.findViewById(ResUtils.getIdRes("m4399_ope_pay_status_tv_subject"));
        subject.setText(status.subject);
        subject.setTextColor(ResUtils.getColor(status.color));
        ((TextView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_status_tv_details"))).setText(status.details);
        String tips = PayManager.getInstance().getProductInfo().getTipsList();
        ((TextView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_status_tv_tips"))).setText(tips == null ? "" : Html.fromHtml(tips));
        root.findViewById(ResUtils.getIdRes("m4399_ope_pay_status_btn_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is told the payment ended before the activity finishes.
                view.onFinish();
                activity.finish();
            }
        });
    }

    /**
     * This version wraps the root in a new NavigationBar on each call.
     */
    protected NavigationBar titleBar(AbsActivity activity, View root) {
        return new NavigationBar(root);
    }
}
