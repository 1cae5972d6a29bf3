/*
 * Fills the payment success page: a title bar with an FAQ entry, the order summary line, the VIP
 * banner and card, the customer service line and the coupon row. onBindViews stores the showCoupon
 * and showFaq flags first because the later setup methods read them. All data comes from
 * PayManager's shared state: the order, the recharge session, the coupons and the recharge info.
 * updateCouponView turns a style code into the coupon row's enabled state, text colour,
 * background, and the visibility of its badge and arrow.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.util.ResUtils;

import java.util.List;

public class PaySuccessFragment extends PayResultPage {
    private boolean showCoupon;
    private boolean showFaq;
    private ThemeMarker payListener;

    /**
     * Style codes work as follows. 5 disables the row, greys the text and hides the arrow. 4 keeps
     * the row clickable with grey text and an arrow. 3 shows white text on the tip background plus
     * an arrow. 2 shows ffa92d-coloured text plus an arrow. 1 does the same as 2 and adds the
     * badge. 0 and unknown codes change nothing but the message.
     */
    private void updateCouponView(int couponType, Coupon coupon, View root, String message) {
        // All four views are used without null checks, so the layout in root must contain every
        // one of these ids.
        View couponView = root.findViewById(ResUtils.getIdRes("m4399_ope_pay_success_coupon_ll_container"));
        TextView iconView = root.findViewById(ResUtils.getIdRes("m4399_ope_pay_success_coupon_tv_icon"));
        TextView tipView = root.findViewById(ResUtils.getIdRes("m4399_ope_pay_success_coupon_tv_desc"));
        TextView arrowView = root.findViewById(ResUtils.getIdRes("m4399_ope_pay_success_coupon_tv_arrow"));
        // The message is set before the switch, so it applies to every code, including 0.
        tipView.setText(message);
        switch (couponType) {
            case 5: // 券区域不可点击
                couponView.setEnabled(false);
                tipView.setTextColor(ResUtils.getColor(ResUtils.getColorId("m4399_rec_color_disabled")));
                tipView.setBackground(null);
                arrowView.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                break;
            case 4:
                couponView.setEnabled(true);
                tipView.setTextColor(ResUtils.getColor(ResUtils.getColorId("m4399_rec_color_disabled")));
                tipView.setBackground(null);
                arrowView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
                break;
            case 3: // 显示样式为文案 + “>”
                couponView.setEnabled(true);
                tipView.setTextColor(ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_ffffff")));
                tipView.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_pay_coupon_tip_shape_icon"));
                arrowView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
                break;
            case 2:
                couponView.setEnabled(true);
                tipView.setTextColor(ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_ffa92d")));
                tipView.setBackground(null);
                arrowView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
                break;
            case 1: // 显示样式为角标 + 文案 + “>”
                couponView.setEnabled(true);
                tipView.setTextColor(ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_ffa92d")));
                tipView.setBackground(null);
                arrowView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.VISIBLE);
                // coupon is read only in case 1, which is why callers can pass null for the other
                // codes, as showDisabledCoupon does with 5.
                iconView.setText(coupon.iconTitle);
                // Badge icon types 1, 3 and 9 get the regular badge shape; every other type gets
                // the VIP shape.
                switch (coupon.iconType) {
                    case 3:
                    case 9:
                    case 1:
                        iconView.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_pay_coupon_shape_icon"));
                        break;
                    default:
                        iconView.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_pay_coupon_shape_icon_vip"));
                        break;
                }
                break;
            case 0:
            default:
                break;
        }
    }

    /**
     * Chooses the coupon row's state from the session's bzTestSwitched flag. When the flag is off,
     * the row shows the first coupon in style 1 if showCoupon is set and the list is non-empty,
     * and is hidden otherwise. When it is on, the row is shown disabled in style 5 with the
     * test-mode message.
     */
    private void showDisabledCoupon(final Activity activity, View root) {
        prepare();
        if (!PayManager.getInstance().getRechargeSession().bzTestSwitched) {
            // The first coupon of this payment, when coupons are shown, with its badge.
            List<Coupon> coupons = PayManager.getInstance().getCoupons();
            if (showCoupon && !coupons.isEmpty()) {
                updateCouponView(1, coupons.get(0), root, coupons.get(0).name);
            } else {
                root.findViewById(ResUtils.getIdRes("m4399_ope_pay_success_coupon_ll_container")).setVisibility(View.GONE);
            }
            return;
        }
        // Reached only when bzTestSwitched is on.
        updateCouponView(5, null, root, ResUtils.getString(
                ResUtils.getStringId("m4399_ope_pay_coupon_disabled_bz_mode")));
    }

    /**
     * Formats three order fields into the order line, in the order the format resource expects
     * them: commodity, payable amount, then payId.
     */
    private void setupPayInfo(final Activity activity, View root, ExtraMarker marker) {
        prepare();
        PayOrder order = PayManager.getInstance().getPayOrder();
        ((TextView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_success_tv_order"))).setText(
                ResUtils.getFormattedString(ResUtils.getStringId("m4399_ope_pay_success_order_fmt"),
                        order.commodity, order.payable, order.payId));
    }

    private void setupBottom(View root) {
        prepare();
        // The customer service line, when the FAQ is offered.
        TextView help = (TextView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_success_tv_help"));
        help.setVisibility(showFaq ? View.VISIBLE : View.GONE);
        // The text is set even when the line is hidden.
        help.setText(PayManager.getInstance().getRechargeSession().customerQq);
    }

    private void setupCouponList(View root) {
        StateInfo stateInfo = PayManager.getInstance().getRechargeInfo().getStateInfo();
        // root is cast to ViewGroup, so the page root must be one.
        new VipCardHelper().bindVipBanner((ViewGroup) root, stateInfo);
    }

    /**
     * Setup order: VIP banner, the base class's common views, the bottom line, then the coupon
     * row.
     */
    private void setupViews(final Activity activity, View root) {
        setupCouponList(root);
        initCommon(root);
        setupBottom(root);
        showDisabledCoupon(activity, root);
    }

    @Override
    public void onBindViews(final AbsActivity activity, View root,
                          boolean showCoupon, boolean showFaq,
                          ExtraMarker marker, ThemeMarker payListener) {
        // These must be stored before setupViews runs, because setupBottom and showDisabledCoupon
        // read them.
        this.showCoupon = showCoupon;
        this.showFaq = showFaq;
        this.payListener = payListener;

        // 标题
        titleBar(activity, root)
                .setTitle(ResUtils.getStringId("m4399_ope_pay_action_4399"))
                .setTools(ResUtils.getLayoutId("m4399_ope_pay_faq_entry_short"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FaqFragment.open(activity);
                    }
                });

        setupPayInfo(activity, root, marker);

        setupViews(activity, root);
        prepare();
        // The VIP card, once the pay status of this user has loaded.
        if (PayManager.getInstance().getRechargeStatus().getStatus() != null) {
            new VipCardHelper().bindVipCard((ViewGroup) root);
        }
    }
}
