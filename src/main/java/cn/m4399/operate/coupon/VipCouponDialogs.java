/*
 * Shows the VIP coupon dialog and then always moves on to CouponAccumulated.showLoginReminder(),
 * either when the dialog is dismissed or right away when there is no VIP data. VipCouponDialog
 * reads VipCouponData to build a rotated level badge, a month title and a coupon grid. It reports
 * the display and a click, then jumps to the first item's target. VipCouponItem applies the VIP
 * backgrounds to whichever container the item layout provides.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.adapter.ItemAdapter;

import org.json.JSONObject;

/**
 * VIP coupon dialogs.
 */
public class VipCouponDialogs {

    public static void show() {
        // infoData decides whether the dialog appears at all. Without it, the chain continues
        // straight to the accumulated-coupon login reminder.
        if (CouponManager.getInstance().getCouponInfo().infoData != null) {
            final VipCouponDialog dialog = new VipCouponDialog(SdkProvider.getInstance().getTopActivity(),
                    CouponManager.getInstance().getCouponInfo().infoData);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The next step runs on dismissal, so it follows whichever way the dialog is
                    // closed.
                    CouponAccumulated.showLoginReminder();
                }
            });
            dialog.show();
        } else {
            CouponAccumulated.showLoginReminder();
        }
    }

    private static class VipCouponDialog extends CouponDialog {
        /**
         * The field is static and is assigned in the constructor. The click listener and initData
         * read the data of the most recently constructed dialog from it.
         */
        private static VipCouponDialogs.VipCouponData data;

        private VipCouponDialog(Activity activity, VipCouponDialogs.VipCouponData data) {
            super(activity, new AbsDialog.Builder().setWidth(ResUtils.getDimenId
                            ("m4399_operate_vip_new_dialog_width"))
                            .setMessage(ResUtils.getLayoutId("m4399_ope_coupon_vip_dialog")),
                    data);
            this.data = data;
        }

        @Override
        protected void initViews() {
            super.initViews();

            setClickListener(ResUtils.getIdRes("m4399_ope_id_btn_coupon_get"), new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Uses event 39 without a CouponManager callback and 176 with one, tagged with
                    // the VIP report string. Dismiss runs first, which moves on to the login
                    // reminder.
                    report(CouponManager.getInstance().getCallback() == null ? 39 : 176,
                            data.buttonFunc, ResUtils.getString(ResUtils.getStringId
                                    ("m4399_ope_coupon_report_vip")));
                    handleJump(data.items.size() == 0 ? null : data.items.get(0),
                            data.buttonFunc, data.buttonUrl, true);
                }
            });
        }

        @Override
        protected void initData() {
            super.initData();

            // Level title.
            TextView leftView = findViewById(ResUtils.getIdRes
                    ("m4399_ope_id_tv_coupon_dialog_title_level"));
            leftView.setText(data.vipTitle);
            // The level badge and its parent are rendered in a software layer with anti-alias,
            // bitmap-filter and dither flags. The badge is then tilted by -8 degrees.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            leftView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            ((View) leftView.getParent()).setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            leftView.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_coupon_vip_dialog_level_bg"));
            leftView.setRotation(-8);

            // Month title.
            setText(ResUtils.getIdRes("m4399_ope_id_tv_coupon_dialog_title_month"), data.monthTitle);
            // Title gradient.
            setTextGradient(ResUtils.getIdRes("m4399_ope_id_tv_coupon_dialog_title"),
                    ResUtils.getColorId("m4399_ope_coupon_title_vip_start"), ResUtils.getColorId
                            ("m4399_ope_coupon_title_vip_end"));

            GridView gridView = findViewById(ResUtils.getIdRes("m4399_ope_coupon_new_gv_list"));
            // With more than two items, the grid uses three columns and the "more" item layout.
            // Two or fewer items keep the plain item layout and the default column count.
            boolean hasMoreItem = data.items.size() > 2;
            String layoutName = hasMoreItem ? "m4399_ope_coupon_new_item_more" : "m4399_ope_coupon_new_item";
            ItemAdapter adapter = new ItemAdapter<>(gridView, data.items, VipCouponItem.class,
                    ResUtils.getLayoutId(layoutName));
            if (hasMoreItem) {
                gridView.setNumColumns(3);
            }
            // More than six items means more than two rows of three, so the container height is
            // capped. Example: 6 items fit without a cap, and 7 items trigger it.
            if (data.items.size() > 6) {
                CouponExpandedLayout expanded = findViewById(ResUtils.getIdRes
                        ("m4399_ope_coupon_vip_fl"));
                expanded.setMaxHeight(ResUtils.getDimenId("m4399_ope_coupon_vip_max_height"));
            }
            gridView.setAdapter(adapter);

            report(174, data.buttonFunc, ResUtils.getString(ResUtils
                    .getStringId("m4399_ope_coupon_report_vip")));
            // Reports event 174 with the VIP tag, then sets CouponManager to state 2.
            CouponManager.getInstance().setState(2);
        }
    }

    private static class VipCouponItem extends CouponViewHolder {
        private RelativeLayout quotaBg;
        private RelativeLayout newItemRight;
        private RelativeLayout quotaTopBg;
        private TextView nameView;

        @Override
        protected void initViews(View view) {
            super.initViews(view);
            quotaBg = view.findViewById(ResUtils.getIdRes
                    ("m4399_ope_id_ll_coupon_quota_bg"));
            newItemRight = view.findViewById(ResUtils.getIdRes
                    ("m4399_ope_coupon_new_item_right"));
            quotaTopBg = view.findViewById(ResUtils.getIdRes
                    ("m4399_ope_id_ll_coupon_quota_bg_top"));
            nameView = view.findViewById(ResUtils.getIdRes
                    ("m4399_ope_id_tv_coupon_name"));
        }

        @Override
        protected void bindData(int position, CouponResponse.CouponPopup.CouponItem data) {
            super.bindData(position, data);

            // Whichever background container the inflated item layout has gets the VIP drawables.
            // With neither present, nothing changes.
            if (quotaBg != null) {
                quotaBg.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId
                        ("m4399_ope_coupon_layer_vip_content_bg_left_yellow")));
                newItemRight.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId
                        ("m4399_ope_coupon_layer_vip_content_bg_right")));
            } else if (quotaTopBg != null) {
                quotaTopBg.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId
                        ("m4399_ope_coupon_layer_vip_content_bg_top_white")));
                nameView.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId
                        ("m4399_ope_coupon_layer_vip_content_bg_bottom")));
            }
        }
    }

    /**
     * VIP coupons.
     */
    static class VipCouponData extends CouponResponse.CouponPopup {
        String monthTitle;
        String vipTitle;

        @Override
        public void load(JSONObject json) {
            super.load(json);
            if (config == null) {
                return;
            }
            // Missing keys give empty titles, and a null config leaves both titles null.
            monthTitle = config.optString("title_month");
            vipTitle = config.optString("title_vip");
        }
    }
}
