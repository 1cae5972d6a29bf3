package cn.m4399.operate.recharge.status;

import android.view.View;

import cn.m4399.operate.PayStatusView;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Draws one state of the recharge page (order, inquiry, result) into the layout it names.
 */
public abstract class PayStatusPresenter {
    public int layoutId;

    public abstract void init(AbsActivity activity, View root, PayStatusView view);
}
