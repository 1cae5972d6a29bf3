/*
 * Base for full-screen verification dialogs. It forces match-parent width and a fullscreen,
 * no-title theme onto the given builder, and adds a navigation bar whose close button cancels the
 * verification. Subclasses report their outcome through the shared callback field.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;

abstract class VerifyBaseDialog extends AbsDialog {

    /**
     * Receives the verification outcome; closing through the navigation bar reports a failed
     * result with code 3 and the cancelled message.
     */
    protected final ResultCallback<ParamsBuilder> callback;

    public VerifyBaseDialog(Activity context,
                            Builder builder,
                            ResultCallback<ParamsBuilder> callback) {
        super(context, builder
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));

        this.callback = callback;
        setOwnerActivity(context);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        // Device adaptation runs before the navigation bar is attached to the fragment container.
        DeviceUtils.adapt(this);

        new NavigationBar(findViewById(ResUtils.getIdRes("m4399_ope_fragment_container")))
                .setTitle(ResUtils.getStringId("m4399_ope_verify_dialog_title"))
                .setOnCloseClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calling VerifyBaseDialog.super.dismiss skips any dismiss override in
                        // this class or its subclasses. The cancellation is reported only after
                        // the dialog is gone.
                        VerifyBaseDialog.super.dismiss();
                        callback.onResult(new Result<ParamsBuilder>(
                                3, false,
                                ResUtils.getStringId("m4399_ope_verify_cancelled")
                        ));
                    }
                });
    }
}
