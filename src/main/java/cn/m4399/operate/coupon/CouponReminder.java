/*
 * Shows the login reminder for coupons that are about to expire, as the last step of the coupon
 * popup chain. Every exit either shows the dialog or calls DialogRecorder.showNext(); all exits
 * except the closed-popup check also unregister the CouponManager events. A per-user preference
 * stores the time of an opt-out and a day count, which suppresses the reminder until that many
 * days pass. When the user ticks the opt-out box, ExpiringCouponDialog.dismiss() writes that
 * record and appends type 4 to "not_reminding" in the cached coupon response. ExpiringCouponItem
 * styles each cell and paints the expiry text with a gradient.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.DialogRecorder;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.adapter.ItemAdapter;
import cn.m4399.operate.util.storage.PrefUtil;

import org.json.JSONObject;

/**
 * The reminder when logged in.
 */
class CouponReminder {
    static void showExpiringDialog() {
        if (!CouponManager.getInstance().shouldShowPopup()) {
            return;
        }

        // No reminder data.
        if (CouponManager.getInstance().getCouponInfo().boxData == null) {
            // With no reminder data, the chain ends here: the next queued dialog is shown and the
            // coupon events are unregistered.
            DialogRecorder.showNext(SdkProvider.getInstance().getTopActivity());
            CouponManager.getInstance().unregisterEvents();
            return;
        }

        // Skip if the cached not-reminding record says so.
        String reminder = PrefUtil.getString(reminderKey(), "");
        if (!TextUtils.isEmpty(reminder)) {
            String[] parts = reminder.split("_");
            // The stored value is "<epoch seconds>_<days>". The reminder is skipped while fewer
            // than days × 86400 seconds have passed, and also when there is no "_" part. Example:
            // stored "1000_3" with the time now 101000 gives 100000 < 259200, so it is skipped.
            // This skip path does not unregister the events.
            if (parts.length <= 1 || (System.currentTimeMillis() / 1000 - Long.parseLong(parts[0])) < (Integer.parseInt
                    (parts[1]) * 24L * 60L * 60L)) {
                DialogRecorder.showNext(SdkProvider.getInstance().getTopActivity());
                return;
            }
        }

        // The dialog is created only after all the skip checks have passed.
        CouponDialog dialog = new ExpiringCouponDialog(SdkProvider.getInstance().getTopActivity(),
                CouponManager.getInstance().getCouponInfo().boxData);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the reminder is the end of the coupon chain, so the next queued dialog
                // is shown and the coupon events are released.
                DialogRecorder.showNext(SdkProvider.getInstance().getTopActivity());
                CouponManager.getInstance().unregisterEvents();
            }
        });
        dialog.show();
    }

    static String reminderKey() {
        // Keyed by the current user's uid, so each account keeps its own opt-out record.
        return "key_coupon_login_reminder_" + SdkProvider.getInstance().getUser().uid;
    }

    private static class ExpiringCouponDialog extends CouponDialog {
        private final ReminderData data;

        private ExpiringCouponDialog(Activity activity, ReminderData data) {
            super(activity, new AbsDialog.Builder()
                    .setWidth(ResUtils.getDimenId("m4399_operate_vip_new_dialog_width"))
                    .setMessage(ResUtils.getLayoutId("m4399_ope_coupon_expiring_dialog")), data);
            this.data = data;
        }

        @Override
        public void dismiss() {
            ImageView select = findViewById(ResUtils.getIdRes("m4399_ope_id_coupon_select_not_tip"));
            // Every dismissal path goes through here, including the confirm and close buttons. So
            // the opt-out is saved whenever the box is ticked at the moment of closing.
            if (select.isSelected()) {
                StatHelper.report(209);
                // Example: with 1700000000 seconds and notRemindingDays 7, the stored value is
                // "1700000000_7". showExpiringDialog() parses it on the next run.
                String supplier = String.valueOf(System.currentTimeMillis() / 1000) +
                        "_" +
                        data.notRemindingDays;
                PrefUtil.putString(reminderKey(), supplier);

                if (!TextUtils.isEmpty(PrefUtil.getString(CouponResponse.cacheKey(), ""))) {
                    try {
                        JSONObject data = new JSONObject(PrefUtil.getString(CouponResponse.cacheKey(), null));
                        String types = data.optString("not_reminding");
                        // Adds type 4 to the comma-separated list in the cached response. Example:
                        // "" becomes 4 and "2" becomes "2,4". A repeated opt-out appends another
                        // 4. Any JSON failure is printed and the rest of dismissal continues.
                        data.put("not_reminding", TextUtils.isEmpty(types) ? 4 : types + ",4");
                        PrefUtil.putString(CouponResponse.cacheKey(), String.valueOf(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            super.dismiss();
        }

        @Override
        protected void initViews() {
            setClickListener(ResUtils.getIdRes("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first saves any opt-out and continues the chain before event 178
                    // is reported and the jump runs with the first item, or null.
                    dismiss();
                    report(178, data.buttonFunc, "");
                    handleJump(data.items.size() == 0 ? null : data.items.get(0), data.buttonFunc, data
                            .buttonUrl, true);
                }
            });

            // Cancel dismiss the dialog.
            setClickListener(ResUtils.getIdRes("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    StatHelper.report(179);
                }
            });

            // Selector: never reminding after you logged in.
            setClickListener(ResUtils.getIdRes("m4399_ope_id_coupon_select_container"), new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView select = findViewById(ResUtils.getIdRes("m4399_ope_id_coupon_select_not_tip"));
                    // Toggles the selected state of the checkbox image. dismiss() reads that state
                    // to decide whether to store the opt-out.
                    select.setSelected(!select.isSelected());
                }
            });

            applyWidth();
        }

        @Override
        protected void initData() {
            super.initData();

            // Left title of list.
            setText(ResUtils.getIdRes("m4399_ope_id_tv_coupon_dialog_title_left"), data.title1);
            // Right title of list.
            setText(ResUtils.getIdRes("m4399_ope_id_tv_coupon_dialog_title_right"), data.title2);
            // Bottom title of list to notice user.
            setTextGradient(ResUtils.getIdRes("m4399_ope_id_tv_coupon_dialog_title"),
                    ResUtils.getColorId("m4399_ope_coupon_title_expire_start"), ResUtils.getColorId
                            ("m4399_ope_coupon_title_expire_end"));
            // Not reminding text;
            setText(ResUtils.getIdRes("m4399_ope_id_coupon_no_reminding"), data.notReminding);

            // List.
            GridView gridView = findViewById(ResUtils.getIdRes("m4399_ope_coupon_new_gv_list"));
            ItemAdapter adapter = new ItemAdapter<>(gridView, data.items, ExpiringCouponItem.class, ResUtils
                    .getLayoutId("m4399_ope_coupon_new_item"));
            // At two or more items the checkbox row gets a 28dp top margin. Above two, the list
            // height is also capped. Example: 2 items get the margin only, and 3 items get both.
            if (data.items.size() >= 2) {
                // More than two items: limit the height of the list.
                if (data.items.size() > 2) {
                    ((CouponExpandedLayout) findViewById(ResUtils.getIdRes("m4399_ope_coupon_expiring_fl")))
                            .setMaxHeight(ResUtils.getDimenId("m4399_ope_coupon_expiring_max_height"));
                }
                // If there are two or more items, then adjust margin of select-not-reminding-check view.
                LinearLayout selectView = findViewById(ResUtils.getIdRes
                        ("m4399_ope_id_coupon_select_container"));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectView
                        .getLayoutParams();
                layoutParams.setMargins(0, ResUtils.dipToPx(28.0F), 0, 0);
                selectView.setLayoutParams(layoutParams);
            }
            gridView.setAdapter(adapter);

            report(177, data.buttonFunc, "");
            // Reports event 177 once the dialog is filled, then sets CouponManager to state 4.
            CouponManager.getInstance().setState(4);
        }
    }

    private static class ExpiringCouponItem extends CouponViewHolder {
        private RelativeLayout quotaBg;
        private RelativeLayout newItemRight;
        private TextView descView;
        private TextView expireView;

        @Override
        protected void initViews(View view) {
            super.initViews(view);
            quotaBg = view.findViewById(ResUtils.getIdRes
                    ("m4399_ope_id_ll_coupon_quota_bg"));
            newItemRight = view.findViewById(ResUtils.getIdRes
                    ("m4399_ope_coupon_new_item_right"));
            descView = view.findViewById(ResUtils.getIdRes("m4399_ope_id_tv_coupon_desc"));
            expireView = view.findViewById(ResUtils.getIdRes("m4399_ope_id_tv_coupon_expire_desc"));
        }

        @Override
        protected void bindData(int position, CouponResponse.CouponPopup.CouponItem data) {
            super.bindData(position, data);

            // The expiring layout's left and right backgrounds are always applied. The description
            // is hidden and the expiry text is shown.
            quotaBg.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_coupon_layer_expiring_content_bg_left")));
            newItemRight.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_coupon_layer_expiring_content_bg_right")));
            // Always hidden.
            descView.setVisibility(View.GONE);
            // Set: expiring time.
            expireView.setText(data.expireTime);
            // Runs after setText on the same view, so the new text is drawn with the gradient
            // shader.
            applyExpireGradient(expireView);
        }

        void applyExpireGradient(TextView expiredView) {
            if (expiredView == null) {    // Avoid NULL pointer.
                return;
            }

            // The gradient runs diagonally from (0,0) to (16dp,48dp). CLAMP extends the end
            // colours past that box, so longer text beyond it keeps the end colour. invalidate()
            // forces a redraw with the new shader.
            Shader mShader = new LinearGradient(0, 0,
                    ResUtils.dipToPx(16.0F), ResUtils.dipToPx(48.0F),
                    ResUtils.getColor(ResUtils.getColorId("m4399_ope_coupon_expire_time_start")),
                    ResUtils.getColor(ResUtils.getColorId("m4399_ope_coupon_expire_time_end")),
                    Shader.TileMode.CLAMP);
            TextPaint titlePaint = expiredView.getPaint();
            titlePaint.setShader(mShader);
            expiredView.invalidate();
        }
    }

    /**
     * Expiring coupons.
     */
    static class ReminderData extends CouponResponse.CouponPopup {
        String title1;
        String title2;

        String notReminding;
        int notRemindingDays;

        @Override
        public void load(JSONObject json) {
            super.load(json);
            if (config == null) {
                return;
            }

            title1 = config.optString("title_1");
            title2 = config.optString("title_2");
            notReminding = config.optString("not_reminding");
            // Missing keys give "" for the texts and 0 for the days. With 0, the stored record
            // "<time>_0" never satisfies the elapsed < 0 test, so an opt-out does not suppress the
            // next reminder.
            notRemindingDays = config.optInt("not_reminding_days");
        }
    }
}
