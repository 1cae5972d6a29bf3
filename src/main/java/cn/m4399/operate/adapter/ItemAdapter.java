/*
 * Adapts a list of items to an AbsListView, building each row from a ViewHolder subclass. The
 * holder is created by reflection and inflates layoutRes, and it is reused through the row's tag.
 * The optional filter decides which rows are enabled. The list view's checked position decides
 * which row's container view is drawn as selected. checkFirstMatch and checkItem write the checked
 * state into the list view, and getView reads it back when rows are drawn.
 */
package cn.m4399.operate.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.operate.util.Filter;
import cn.m4399.operate.util.Instances;
import cn.m4399.operate.util.ResUtils;

import java.util.List;

public class ItemAdapter<M> extends BaseAdapter {

    /**
     * Target of setItemChecked in checkFirstMatch and checkItem; getView reads the checked
     * position from its parent argument instead.
     */
    private final AbsListView listView;
    /**
     * Kept as the caller's list without copying, so changes made by the caller appear after
     * notifyDataSetChanged.
     */
    private final List<M> items;
    private final Class<? extends ViewHolder<M>> holderClass;
    private final int layoutRes;
    /**
     * When null every row is enabled; otherwise only the items it accepts.
     */
    private Filter<M> filter;

    public ItemAdapter(AbsListView aListView,
            List<M> itemList,
            Class<? extends ViewHolder<M>> viewHolder,
            int resLayout) {
        listView = aListView;
        items = itemList;
        holderClass = viewHolder;
        layoutRes = resLayout;
    }

    /**
     * Checks the first item that is enabled and also accepted by the argument, then stops. For
     * example, with no adapter filter and an argument matching items 2 and 4, only position 2 is
     * checked. If nothing matches, nothing changes, and no refresh is requested here.
     */
    public void checkFirstMatch(Filter<M> filter) {
        for (int i = 0; i < items.size(); i++) {
            M item = items.get(i);
            if ((this.filter == null || this.filter.accept(item)) && filter.accept(item)) {
                listView.setItemChecked(i, true);
                break;
            }
        }
    }

    public void checkItem(int index) {
        listView.setItemChecked(index, true);
        // Redraws the rows so getView moves the selected state to the new position.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public M getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions, so an id does not follow an item when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder<M> holder = null;
        // A fresh row gets a new holder, which inflates the layout and tags the view with itself.
        // If construction fails, convertView stays null and is returned unbound.
        if (convertView == null) {
            holder = Instances.newInstance(holderClass);
            if (holder != null) {
                convertView = holder.createView(layoutRes);
            }
        } else {
            Object tag = convertView.getTag();
            // A recycled view whose tag is not this holder class leaves holder null, so the view
            // is returned as is.
            if (holderClass.isInstance(tag)) {
                holder = holderClass.cast(tag);
            }
        }
        if (holder != null) {
            // Update clickable status.
            View view = convertView;

            // Disabled rows are dimmed to 80% opacity and made non-interactive.
            view.setAlpha(isEnabled(position) ? 1.0F : 0.8F);
            view.setEnabled(isEnabled(position));

            // Update selected status.
            AbsListView listView = (AbsListView) parent;
            View preview = convertView.findViewById(ResUtils.getIdRes("m4399_item_view_container"));
            if (preview != null) {
                // Only the row at the list's checked position is selected. getCheckedItemPosition
                // gives INVALID_POSITION unless the list uses single-choice mode, and then no row
                // is selected.
                preview.setSelected(listView.getCheckedItemPosition() == position);
            }

            holder.bindData(position, getItem(position));
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return filter == null || filter.accept(getItem(position));
    }
}
