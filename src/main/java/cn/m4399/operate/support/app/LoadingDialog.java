/*
 * Shows a loading dialog with an optional message; show builds and displays one in a single call
 * and returns it so the caller can dismiss it later.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.util.ResUtils;

/**
 * A loading indicator with a message (m4399_ope_support_dialog_loading), not cancelable.
 */
public class LoadingDialog extends AbsDialog {
    private final int messageRes;

    public LoadingDialog(Activity activity, int messageRes) {
        super(activity, new Builder().setMessage(ResUtils.getLayoutId("m4399_ope_support_dialog_loading")).setWidth(0));
        this.messageRes = messageRes;
        setOwnerActivity(activity);
    }

    public static LoadingDialog show(Activity activity, int messageRes) {
        LoadingDialog dialog = new LoadingDialog(activity, messageRes);
        dialog.show();
        return dialog;
    }

    @Override
    protected void initViews() {
        // A zero id keeps whatever text the layout already holds.
        if (messageRes != 0) {
            setTextRes(ResUtils.getIdRes("m4399_id_tv_message"), messageRes);
        }
    }

    @Override
    protected void initData() {
    }
}
