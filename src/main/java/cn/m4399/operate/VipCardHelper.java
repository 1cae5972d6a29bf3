/*
 * Fills the VIP card and the VIP banner in a payment-result view. bindVipCard reads the current
 * payment from PayManager. It hides the card when there is no order; otherwise it stores a
 * level/score JSON on the current user and fills the card through fillVipCard, which shows either
 * a full layout or a compact one. bindVipBanner works separately from a StateInfo: the numeric
 * state picks the banner text, and the card is hidden when no text applies. Clicks on either view
 * send a statistic code that depends on the data.
 */
package cn.m4399.operate;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONStringer;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.status.PayStatusInfo;
import cn.m4399.operate.util.ResUtils;

public class VipCardHelper {
    private void saveVipInfo(final PayStatusInfo.PaymentInfo payment) {
        try {
            // Stores a string such as {"level":<level>,"score":<totalAmount>}, with the level
            // taken from the recharge info's VIP data.
            SdkProvider.getInstance().getUser().vipInfo =
                    new JSONStringer()
                            .object()
                            .key("level")
                            .value(PayManager.getInstance().getRechargeInfo().getVipInfo().level)
                            .key("score")
                            .value(payment.totalAmount)
                            .endObject()
                            .toString();
        } catch (JSONException e) {
            // JSONException is checked; wrapping it lets the failure reach the caller unchecked.
            throw new RuntimeException(e);
        }
    }

    public void bindVipCard(ViewGroup root) {
        final PayStatusInfo.PaymentInfo info =
                PayManager.getInstance().getRechargeStatus().getStatus().payment;

        // With no payment or an empty order id, the whole VIP block is hidden, and nothing is
        // saved or filled.
        if (info == null || TextUtils.isEmpty(info.orderId)) {
            root.findViewById(ResUtils.getIdRes("m4399_ope_pay_vip_rl"))
                    .setVisibility(View.GONE);
            return;
        }

        saveVipInfo(info);

        TextView level = (TextView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_vip_level"));

        // A finalAmount of 2 shows the upgrade icon and makes the level text 15sp bold. The same
        // value also picks the click statistic in fillVipCard.
        if (info.finalAmount == 2) {
            root.findViewById(ResUtils.getIdRes("m4399_ope_pay_vip_upgrade_icon_iv"))
                    .setVisibility(View.VISIBLE);
            level.setTextSize(15);
            level.setTypeface(Typeface.DEFAULT_BOLD);
        }

        fillVipCard(root, info, true);
    }

    void fillVipCard(ViewGroup root, final PayStatusInfo.PaymentInfo info, boolean description) {
        TextView level = (TextView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_vip_level"));
        // A trailing space is added after the order id.
        level.setText(String.format("%s ", info.orderId));

        TextView intergralDesc =
                (TextView) root.findViewById(
                        ResUtils.getIdRes("m4399_ope_pay_vip_level_integral"));
        TextView score =
                (TextView) root.findViewById(
                        ResUtils.getIdRes("m4399_ope_pay_vip_level_integral_score"));
        score.setText(String.valueOf(info.totalAmount));
        TextView needScore =
                (TextView)
                        root.findViewById(
                                ResUtils.getIdRes(
                                        "m4399_ope_pay_vip_level_integral_need_score"));
        // The needed-score text comes from a formatted string resource with the discount as its
        // argument.
        needScore.setText(
                ResUtils.getFormattedString(
                        ResUtils.getStringId("m4399_ope_pay_vip_info_score_prop"),
                        info.discount));

        // true gives the full layout, with the product name as the description and a click
        // statistic of 143 when finalAmount is 2 or 142 otherwise. false gives the compact layout,
        // with the pay channel, smaller text and tighter spacing, and no click listener is set.
        if (description) {
            intergralDesc.setText(info.productName);
            root.findViewById(ResUtils.getIdRes("m4399_ope_pay_vip_rl"))
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    StatHelper.report(
                                            info.finalAmount == 2 ? 143 : 142);
                                }
                            });
        } else {
            intergralDesc.setText(info.payChannel);
            level.setTextSize(24);
            intergralDesc.setTextSize(10);
            score.setTextSize(10);
            needScore.setTextSize(10);
            LinearLayout intergrals =
                    (LinearLayout)
                            root.findViewById(
                                    ResUtils.getIdRes("m4399_ope_pay_vip_card_integral_ll"));
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) intergrals.getLayoutParams();
            layoutParams.topMargin = ResUtils.dipToPx(10);
            layoutParams.bottomMargin = ResUtils.dipToPx(6);
            intergrals.setLayoutParams(layoutParams);

            LinearLayout inner =
                    (LinearLayout)
                            root.findViewById(
                                    ResUtils.getIdRes("m4399_ope_pay_vip_container_inner"));
            inner.setPadding(
                    inner.getPaddingLeft(),
                    ResUtils.dipToPx(6),
                    inner.getPaddingRight(),
                    ResUtils.dipToPx(10));
        }

        ProgressBar progress =
                (ProgressBar) root.findViewById(ResUtils.getIdRes("m4399_ope_upd_progress"));
        // Multiplying by 1.0 makes this a floating-point division, so a total of 30 against a
        // discount of 120 gives 25. A zero discount doesn't throw; it gives a non-finite quotient
        // before the cast to int.
        progress.setProgress((int) ((info.totalAmount * 1.0 / info.discount) * 100));

        boolean landscape = SdkHolder.getInstance().getConfig().isLandscape();
        int drawable;
        // The portrait background is used for the compact layout or in landscape. Only the full
        // layout in portrait uses the default background.
        if (!description || landscape) {
            drawable = ResUtils.getDrawableId("m4399_ope_pay_vip_card_bg_port");
        } else {
            drawable = ResUtils.getDrawableId("m4399_ope_pay_vip_card_bg");
        }
        RoundedBitmapDrawable bgd =
                RoundedBitmapDrawableFactory.create(
                        ResUtils.getResources(),
                        BitmapFactory.decodeResource(ResUtils.getResources(), drawable));
        // The bitmap is decoded again on each call and shown with 8dp rounded corners.
        bgd.setCornerRadius(ResUtils.dipToPx(8));
        ImageView cardView =
                (ImageView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_vip_iv_card"));
        cardView.setBackground(bgd);
    }

    public void bindVipBanner(ViewGroup root, final StateInfo info) {
        // With no info, or when the banner is disabled, this returns without changing the card's
        // visibility.
        if (info == null || !info.enabled) {
            return;
        }

        String content = null;
        // An empty state, or the literal text "null", means no content, so the card is hidden.
        if (TextUtils.isEmpty(info.state) || info.state.equals("null")) {
            content = null;
        } else {
            // The state must be numeric; other text throws NumberFormatException.
            int state = Integer.parseInt(info.state);
            // 0 uses the default text, and a state equal to the step count uses the completion
            // text. For example, with 3 steps, state 2 reads steps[1] and state 3 uses
            // completeDesc.
            if (state == 0) {
                content = info.defaultDesc;
            } else if (state == info.steps.length()) {
                content = info.completeDesc;
            } else {
                // A step between: its own text from the steps.
                content = info.steps.optString(state - 1, null);
            }
        }

        View card = (LinearLayout) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_vip_container_ll"));
        card.setVisibility(content == null ? View.GONE : View.VISIBLE);

        if (content != null) {
            TextView title = (TextView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_vip_level"));
            // On one device brand a trailing space is added to the level text.
            title.setText("vivo".equals(Build.BRAND) ? String.format("%s ", info.levelText) : info.levelText);

            TextView text =
                    (TextView) root.findViewById(ResUtils.getIdRes("m4399_ope_pay_vip_desc"));
            text.setText(content);

            card.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click statistic is 141 for members and 140 otherwise.
                            StatHelper.report(info.member ? 141 : 140);
                        }
                    });
        }
    }
}
