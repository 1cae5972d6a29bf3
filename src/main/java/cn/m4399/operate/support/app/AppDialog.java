package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.util.ResUtils;

/**
 * Alert-style dialog: the Builder's title and buttons around a message
 * (m4399_ope_support_dialog_alert).
 */
public class AppDialog extends BaseDialog {
    private final CharSequence message;

    public AppDialog(Activity activity, Builder builder) {
        this(activity, builder, builder.message);
    }

    public AppDialog(Activity activity, Builder builder, int messageRes) {
        this(activity, builder, ResUtils.getString(messageRes));
    }

    /**
     * Without a message, a string id given through Builder.setMessage(int) is shown, since this
     * dialog has its own layout.
     */
    public AppDialog(Activity activity, Builder builder, CharSequence message) {
        super(activity, builder);
        this.message = message != null || builder.messageRes == 0 ? message : ResUtils.getString(builder.messageRes);
        setOwnerActivity(activity);
    }

    @Override
    protected int contentLayout() {
        return ResUtils.getLayoutId("m4399_ope_support_dialog_alert");
    }

    @Override
    protected void initViews() {
        setText(ResUtils.getIdRes("m4399_id_tv_message"), message);
    }
}
