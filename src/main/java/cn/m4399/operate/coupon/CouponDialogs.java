/*
 * Shows the new-coupon popups and chains them with the expiring-coupon reminder, reading all data
 * from the CouponManager singleton. show() picks the general coupons first and falls back to the
 * extra coupons. A dismissed dialog's listener then either opens the extra-coupon dialog or hands
 * over to CouponReminder.showExpiringDialog(). The static reshowPending flag records whether the
 * last dialog shown was the general one. reshow() can use that flag later to bring the extra
 * coupons back. NewCouponDialog fills the layout, and NewCouponItem styles each grid cell.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.adapter.ItemAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialogs showing new coupons.
 */
class CouponDialogs {
    /**
     * Set only in the dismiss listener: true after the general-coupon dialog closes, false after
     * the extra-coupon dialog closes. reshow() reads it to decide between the extra coupons and
     * the expiring reminder.
     */
    private static boolean reshowPending = false;

    /**
     * Each step re-checks shouldShowPopup(), so a closed popup state stops the whole chain. The
     * expiring reminder repeats the same check.
     */
    static void show() {
        if (!CouponManager.getInstance().shouldShowPopup()) {
            return;
        }

        // Showing general coupons first, then expiring.
        NewCouponData data;
        // Only the general-coupon dialog is marked reshowable, so the chain can show at most one
        // extra-coupon dialog after it.
        boolean reshowable = false;
        if (CouponManager.getInstance().getCouponInfo().coupons != null) {
            data = CouponManager.getInstance().getCouponInfo().coupons;
            reshowable = true;  // reshow extra coupons.
        } else if (CouponManager.getInstance().getCouponInfo().extraCoupons != null) {
            data = CouponManager.getInstance().getCouponInfo().extraCoupons;
        } else {
            // With neither coupon set present, the chain starts directly at the expiring-coupon
            // reminder.
            CouponReminder.showExpiringDialog();
            return;
        }

        showDialog(data, reshowable);
    }

    /**
     * Re-show extra coupons.
     */
    static void reshow() {
        // If has extra coupons, then reshow coupons; if not, showing expiring reminder dialog.
        if (reshowPending && CouponManager.getInstance().getCouponInfo().extraCoupons != null) {
            // Passes false, so dismissing this extra dialog clears reshowPending and goes on to
            // the expiring reminder instead of looping.
            showDialog(CouponManager.getInstance().getCouponInfo().extraCoupons, false);
        } else {
            CouponReminder.showExpiringDialog();
        }
    }

    private static void showDialog(NewCouponData data, boolean reshowable) {
        // Builds on the current top activity. The listener is attached before show(), so every way
        // of closing the dialog continues the chain.
        NewCouponDialog dialog = new NewCouponDialog(SdkProvider.getInstance().getTopActivity(), data);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stored before the popup check, so reshow() sees the correct flag even when the
                // chain stops here.
                reshowPending = reshowable;

                // Re-checked because the popup state can change while the dialog is open, for
                // example through setState() in initData.
                if (!CouponManager.getInstance().shouldShowPopup()) {
                    return;
                }

                // Can show extra coupons, then reshow.
                if (reshowable
                        && CouponManager.getInstance().getCouponInfo().extraCoupons != null) {
                    // Example: the general dialog (reshowable true) closes while extra coupons
                    // exist, so this opens them with reshowable false. When that one closes, the
                    // chain reaches the expiring reminder.
                    showDialog(CouponManager.getInstance().getCouponInfo().extraCoupons, false);
                } else {
                    CouponReminder.showExpiringDialog();
                }
            }
        });
        dialog.show();
    }

    private static class NewCouponDialog extends CouponDialog {
        private final NewCouponData data;

        private NewCouponDialog(Activity activity, NewCouponData data) {
            // When getType is 1, the "auto" message layout is used. That same flag later selects
            // the title styling, the list height cap and the item holder.
            super(activity, new AbsDialog.Builder()
                    .setWidth(ResUtils.getDimenId("m4399_operate_vip_new_dialog_width"))
                    .setMessage(ResUtils.getLayoutId(data.getType == 1 ? "m4399_ope_coupon_new_dialog_auto" : "m4399_ope_coupon_new_dialog_auto_none")), data);
            this.data = data;
        }

        @Override
        protected void initViews() {
            super.initViews();

            setClickListener(ResUtils.getIdRes("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // The event code depends on whether CouponManager has a callback: 39 without
                    // one, 176 with one. Dismissing first means the dismiss listener runs, which
                    // moves the popup chain on.
                    report(CouponManager.getInstance().getCallback() == null ? 39 : 176,
                            data.buttonFunc, ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_report_ordinary")));
                    // The first item is passed when the list is not empty, so an empty list gives
                    // handleJump a null item.
                    handleJump(data.items.size() == 0 ? null : data.items.get(0),
                            data.buttonFunc, data.buttonUrl, true);
                }
            });
        }

        @Override
        protected void initData() {
            super.initData();
            // Left title of list.
            setText(ResUtils.getIdRes("m4399_ope_id_tv_coupon_dialog_title_left"), data.title1);
            // Right title of list.
            setText(ResUtils.getIdRes("m4399_ope_id_tv_coupon_dialog_title_right"), data.title2);

            // Title style.
            if (data.getType == 1) {
                // When getType is 1, only the right title gets a gradient. Otherwise both titles
                // get their own gradients.
                setTextGradient(ResUtils.getIdRes("m4399_ope_id_tv_coupon_dialog_title_right"),
                        ResUtils.getColorId("m4399_ope_coupon_title_new_auto_start"), ResUtils.getColorId
                                ("m4399_ope_coupon_title_new_auto_end"));
            } else {
                // Right gradient.
                setTextGradient(ResUtils.getIdRes("m4399_ope_id_tv_coupon_dialog_title_right"),
                        ResUtils.getColorId("m4399_ope_coupon_title_new_start"), ResUtils.getColorId
                                ("m4399_ope_coupon_title_new_end"));
                // Left gradient.
                setTextGradient(ResUtils.getIdRes("m4399_ope_id_tv_coupon_dialog_title_left"),
                        ResUtils.getColorId("m4399_ope_coupon_title_new_left_start"),
                        ResUtils.getColorId("m4399_ope_coupon_title_new_left_end"));
            }

            // List.
            CouponExpandedLayout expandedLayout = findViewById(ResUtils.getIdRes("m4399_ope_coupon_new_fl"));
            expandedLayout.setMaxHeight(ResUtils.getDimenId(data.getType == 1 ? "m4399_ope_coupon_new_auto_max_height" : "m4399_ope_coupon_new_max_height"));
            GridView gridView = findViewById(ResUtils.getIdRes("m4399_ope_coupon_new_gv_list"));
            // With more than two items, the grid switches to three columns and uses the "more"
            // item layout. Example: 2 items keep the default column count and item layout, while 5
            // items get three columns.
            boolean hasMoreItem = data.items.size() > 2;
            ItemAdapter adapter = new ItemAdapter<>(gridView, data.items,
                    data.getType == 1 ? CouponViewHolder.class : NewCouponItem.class,
                    ResUtils.getLayoutId(hasMoreItem ? "m4399_ope_coupon_new_item_more" : "m4399_ope_coupon_new_item"));
            if (hasMoreItem) {
                gridView.setNumColumns(3);
            }
            gridView.setAdapter(adapter);
            // Center the list when it has one or three items.
            if (data.getType != 1 && (data.items.size() == 1 || data.items.size() == 3)) {
                // For getType other than 1 with 1 or 3 items, the grid's FrameLayout gravity is
                // set to center. Example: 2 or 4 items keep the layout's own gravity.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gridView.getLayoutParams();
                params.gravity = Gravity.CENTER;
                gridView.setLayoutParams(params);
            }

            // Reports event 174 as each dialog is filled, then sets CouponManager to state 3.
            report(174, data.buttonFunc, ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_report_ordinary")));
            CouponManager.getInstance().setState(3);
        }
    }

    private static class NewCouponItem extends CouponViewHolder {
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

            // Only one of the two background containers is expected in the inflated item layout.
            // The branch styles whichever one is present, and with neither present the cell keeps
            // its layout backgrounds.
            if (quotaBg != null) {
                quotaBg.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_coupon_layer_manual_content_bg_left_yellow")));
                newItemRight.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_coupon_layer_manual_content_bg_right")));
            } else if (quotaTopBg != null) {
                quotaTopBg.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_coupon_layer_manual_content_bg_top_white")));
                nameView.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_coupon_layer_manual_content_bg_bottom")));
            }
        }
    }

    /**
     * New coupons.
     */
    static class NewCouponData extends CouponResponse.CouponPopup {
        String title1;
        String title2;

        @Override
        public void load(JSONObject json) {
            // The titles come from config's "title" array. optString gives "" for a missing index,
            // while a null config or a missing array leaves both titles null.
            super.load(json);
            if (config == null) {
                return;
            }

            JSONArray title = config.optJSONArray("title");
            if (title == null) {
                return;
            }
            title1 = title.optString(0);
            title2 = title.optString(1);
        }
    }
}
