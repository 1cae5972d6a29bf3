package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The part of the recharge page a channel binds its own views to, for the current order.
 */
public abstract class AbsPayView {

    public PayOrder getOrder() {
        return PayManager.getInstance().getPayOrder();
    }

    protected abstract void initViews(View decor);

    public abstract void onViewCreated(AbsActivity context, View decor, boolean fullscreen, boolean hPad,
                                       ExtraMarker extraMarker, ThemeMarker themeMarker);

    protected void bindView(AbsActivity context, View decor) {
        initViews(decor);
    }
}
