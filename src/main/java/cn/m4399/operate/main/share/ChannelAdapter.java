/*
 * Binds a list of share channels to a list or grid view, passing the row layout and holder class
 * unchanged to ItemAdapter.
 */
package cn.m4399.operate.main.share;

import android.widget.AbsListView;

import cn.m4399.operate.adapter.ItemAdapter;
import cn.m4399.operate.adapter.ViewHolder;

import java.util.List;

class ChannelAdapter extends ItemAdapter<ShareImages.ShareChannel> {

    ChannelAdapter(AbsListView view, List<ShareImages.ShareChannel> list, Class<? extends ViewHolder<ShareImages.ShareChannel>> cls, int resId) {
        super(view, list, cls, resId);
    }
}
