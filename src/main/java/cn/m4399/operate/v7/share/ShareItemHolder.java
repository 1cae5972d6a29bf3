/*
 * Binds one share-channel cell: initViews looks up an icon, a title and a label view in the item
 * layout, and bindData fills them from a ShareItem, showing the label only for the game-store
 * channel.
 */
package cn.m4399.operate.v7.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.adapter.ViewHolder;

class ShareItemHolder extends ViewHolder<ShareItemHolder.ShareItem> {
    private ImageView icon;
    private TextView title;
    private TextView label;

    @Override
    protected void initViews(View base) {
        icon = base.findViewById(ResUtils.getIdRes("m4399_ope_share_item_iv"));
        title = base.findViewById(ResUtils.getIdRes("m4399_ope_share_item_tv"));
        label = base.findViewById(ResUtils.getIdRes("m4399_ope_share_item_tv_label"));
    }

    @Override
    protected void bindData(int i, ShareItem shareItem) {
        icon.setImageResource(shareItem.iconResId);
        title.setText(shareItem.text);
        // The label is chosen by comparing the item text with the localized game-store string, so
        // it shows for that entry only and is GONE, taking no space, for every other entry.
        label.setVisibility(shareItem.text.equals(ResUtils.getString(
                ResUtils.getStringId("m4399_ope_share_game_store")
        )) ? View.VISIBLE : View.GONE);
    }

    static class ShareItem {
        String text;
        int iconResId;

        ShareItem(String text, int icon) {
            this.text = text;
            iconResId = icon;
        }
    }
}
