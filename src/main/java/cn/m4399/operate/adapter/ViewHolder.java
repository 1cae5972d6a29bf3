/*
 * Base for row holders: createView inflates the layout, lets the subclass find its views, then
 * tags the root with itself for reuse.
 */
package cn.m4399.operate.adapter;

import android.view.View;

import cn.m4399.operate.util.Support;

public abstract class ViewHolder<M> {

    public View createView(int layoutRes) {
        final View view = Support.inflateView(layoutRes);
        initViews(view);
        view.setTag(this);
        return view;
    }

    abstract protected void initViews(View root);

    abstract protected void bindData(int position, M element);
}
