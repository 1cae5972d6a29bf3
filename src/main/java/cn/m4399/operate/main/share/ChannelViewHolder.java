/*
 * Fills one channel cell. initViews looks up the icon and label views once, then bindData sets the
 * channel's drawable id and name for each position, so initViews must run before bindData
 * dereferences either field.
 */
package cn.m4399.operate.main.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.adapter.ViewHolder;

class ChannelViewHolder extends ViewHolder<ShareImages.ShareChannel> {
    private ImageView icon;
    private TextView label;

    @Override
    protected void initViews(View convertView) {
        icon = convertView.findViewById(ResUtils.getIdRes("m4399_ope_share_item_iv"));
        label = convertView.findViewById(ResUtils.getIdRes("m4399_ope_share_item_tv"));
    }

    @Override
    protected void bindData(int position, ShareImages.ShareChannel data) {
        icon.setImageResource(data.iconRes);
        label.setText(data.name);
    }
}
