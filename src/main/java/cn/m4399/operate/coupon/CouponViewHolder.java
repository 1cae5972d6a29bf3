/*
 * Binds one coupon item to a list row: HTML name, expiry text, quota, an optional icon label whose
 * background depends on its icon type, and an optional count. initViews captures the text sizes of
 * the symbol, quota and name views. bindData restores them on rows where a long quota had shrunk
 * them.
 */
package cn.m4399.operate.coupon;

import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.adapter.ViewHolder;

class CouponViewHolder extends ViewHolder<CouponResponse.CouponPopup.CouponItem> {
    private TextView icon;
    private TextView quotaText; // The money quota
    private TextView nameText;
    private TextView numText;
    private TextView yuanText;
    private TextView descText;
    /**
     * Sizes in pixels, read once in initViews before any bindData changes them.
     */
    private float yuanTextSize;
    private float quotaTextSize;
    private float nameTextSize;

    @Override
    protected void initViews(View itemView) {
        icon = itemView.findViewById(ResUtils.getIdRes("m4399_ope_new_coupon_icon"));
        quotaText = itemView.findViewById(
                ResUtils.getIdRes("m4399_ope_id_tv_coupon_quota"));
        nameText = itemView.findViewById(ResUtils.getIdRes("m4399_ope_id_tv_coupon_name"));
        descText = itemView.findViewById(ResUtils.getIdRes("m4399_ope_id_tv_coupon_desc"));
        numText = itemView.findViewById(ResUtils.getIdRes("m4399_ope_id_tv_coupon_num"));
        yuanText = itemView.findViewById(ResUtils.getIdRes("m4399_ope_id_tv_coupon_yuan"));
        yuanTextSize = yuanText.getTextSize();
        quotaTextSize = quotaText.getTextSize();
        nameTextSize = nameText.getTextSize();
    }

    @Override
    protected void bindData(int pos, CouponResponse.CouponPopup.CouponItem coupon) {
        nameText.setText(Html.fromHtml(coupon.name));
        // descText and numText may be missing from the layout, so they are null-checked; the other
        // views are used directly.
        if (descText != null) {
            descText.setText(coupon.expireTime);
        }
        quotaText.setText(String.valueOf(coupon.quota));

        // Four or more characters switch to the smaller dimens, so quota 1000 shrinks and 999
        // keeps the captured sizes. Both branches set all three sizes because rows are reused.
        if (String.valueOf(coupon.quota).length() > 3) {
            yuanText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResUtils.getDimenPixelSize(
                    ResUtils.getDimenId("m4399_ope_coupon_login_symbol_text")));
            quotaText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResUtils.getDimenPixelSize(
                    ResUtils.getDimenId("m4399_ope_coupon_login_money_text")));
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResUtils.getDimenPixelSize(
                    ResUtils.getDimenId("m4399_ope_coupon_login_name_text")));
        } else {
            yuanText.setTextSize(TypedValue.COMPLEX_UNIT_PX, yuanTextSize);
            quotaText.setTextSize(TypedValue.COMPLEX_UNIT_PX, quotaTextSize);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
        }

        // iconType 0 hides the icon, but its label and background are still set.
        icon.setVisibility(coupon.iconType == 0 ? View.GONE : View.VISIBLE);
        icon.setText(coupon.iconTitle);

        String couponType = "m4399_ope_coupon_shape_new_icon_available_vip";
        // Icon types 1, 3 and 9 use the item icon shape; every other type, 0 included, uses the
        // VIP shape.
        if (coupon.iconType == 1 || coupon.iconType == 3 || coupon.iconType == 9) {
            couponType = "m4399_ope_shape_coupon_new_item_icon";
        }
        icon.setBackgroundResource(ResUtils.getDrawableId(couponType));

        if (numText == null) {
            return;
        }
        // An empty iconNum hides the count. Otherwise it is made visible again, since a reused row
        // may have hidden it.
        if (TextUtils.isEmpty(coupon.iconNum)) {
            numText.setVisibility(View.GONE);
        } else {
            numText.setVisibility(View.VISIBLE);
            numText.setText(coupon.iconNum);
        }
    }
}
