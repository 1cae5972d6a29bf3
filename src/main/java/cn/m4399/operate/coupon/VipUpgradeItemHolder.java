/*
 * Binds one benefit item of the notice grid: an icon loaded from its URL, an optional corner label
 * and a title. initViews caches the three views, and bindData fills them for each JSON item.
 */
package cn.m4399.operate.coupon;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.adapter.ViewHolder;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.util.ResUtils;

import org.json.JSONObject;

class VipUpgradeItemHolder extends ViewHolder<JSONObject> {

    private NetworkImageView thumbnail;
    private TextView cornerView;
    private TextView descView;

    @Override
    protected void initViews(View convertView) {
        thumbnail = convertView.findViewById(ResUtils.getIdRes("m4399_ope_vip_upgrade_item_thumbnail"));
        cornerView = convertView.findViewById(ResUtils.getIdRes("m4399_ope_vip_upgrade_item_tv_corner"));
        descView = convertView.findViewById(ResUtils.getIdRes("m4399_ope_vip_upgrade_item_tv_desc"));
    }

    @Override
    protected void bindData(int position, JSONObject content) {
        thumbnail.loadImage(content.optString("icon"));
        // Both branches set visibility, so a holder rebound from an item with a corner label to
        // one without hides the label again; a missing corner_mark counts as empty.
        if (TextUtils.isEmpty(content.optString("corner_mark"))) {
            cornerView.setVisibility(View.GONE);
        } else {
            cornerView.setVisibility(View.VISIBLE);
            cornerView.setText(content.optString("corner_mark"));
        }
        descView.setText(content.optString("title"));
    }
}
