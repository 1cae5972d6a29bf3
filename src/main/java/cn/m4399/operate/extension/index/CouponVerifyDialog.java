/*
 * Shows a fixed-width prompt with a title, body text and an optional confirm button that opens the
 * phone-binding dialog for the given number. When the binding dialog is dismissed, its resultCode
 * is read; a success code reports Result.SUCCESS through the callback and closes this prompt. From
 * initData() until dismiss(), the prompt observes SdkProvider and closes itself on any UserModel
 * update. The close icon is shown only when closable is true, yet back can still cancel the dialog
 * because the builder sets cancelable.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

import java.util.Observable;
import java.util.Observer;

public class CouponVerifyDialog extends AbsDialog implements Observer {
    private final String title;
    private final String content;
    private final String buttonText;
    private final String phoneNumber;
    private final boolean closable;
    private final ResultCallback<Void> callback;
    /**
     * Time in ms of the last accepted confirm click. It starts at 0, so the first click always
     * passes the two-second check.
     */
    private long lastClickTime;

    /**
     * Create a coupon verify dialog.
     *
     * @param activity    The owner activity.
     * @param title       The title text.
     * @param content     The content text.
     * @param buttonText  The confirm button text.
     * @param phoneNumber The value passed to the bind phone dialog.
     * @param closable    Can close this dialog?
     * @param callback    The result callback.
     */
    public CouponVerifyDialog(Activity activity, String title, String content, String
            buttonText, String phoneNumber, boolean closable, ResultCallback<Void> callback) {
        super(activity, new Builder().layout(ResUtils.getLayoutId("m4399_ope_coupon_verify_dialog"))
                .cancelable(true).width(ResUtils.getDimenId("m4399_ope_dialog_width_304")));
        // Touches outside the dialog do not close it; only the close icon, back, a successful
        // binding or a user update do.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
        this.title = title;
        this.content = content;
        this.buttonText = buttonText;
        this.phoneNumber = phoneNumber;
        this.closable = closable;
        this.callback = callback;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        View img = findViewById(ResUtils.getIdRes("m4399_ope_id_iv_close"));
        // INVISIBLE rather than GONE keeps the icon's space in the layout when it is not closable.
        img.setVisibility(closable ? View.VISIBLE : View.INVISIBLE);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        AlignTextView titleTv = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_coupon_verify_title"));
        AlignTextView contentTv = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_coupon_verify_content"));
        Button btn = findViewById(ResUtils.getIdRes("m4399_ope_id_btn_coupon_verify_confirm"));
        titleTv.setStyledText(title, ResUtils.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        contentTv.setStyledText(content, ResUtils.getColorId("m4399_ope_color_666666"), 2f, 14);

        // Both texts are required for the button. If either is null or empty the button is
        // removed, leaving only the close icon (when closable) and back as ways to leave.
        if (TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(phoneNumber)) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setText(buttonText);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with an accepted click at t=5000, a click at t=6500 gives a gap of
                    // 1500 < 2000 and is ignored, while one at t=7100 passes. Only accepted clicks
                    // update lastClickTime.
                    long timeGap = System.currentTimeMillis() - lastClickTime;
                    if (timeGap < 2000) return;
                    lastClickTime = System.currentTimeMillis();
                    // A new binding dialog is made on each accepted click, and each gets its own
                    // dismiss listener.
                    final BindPhoneFullScreenDialog bindDialog = new BindPhoneFullScreenDialog(getOwnerActivity(), phoneNumber);
                    bindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Result codes 1 and 2 both count as success. Any other value leaves
                            // this prompt open and the callback uncalled.
                            int opResult = bindDialog.resultCode;
                            if (opResult == 1 || opResult == 2) {
                                callback.onResult(Result.SUCCESS);
                                dismiss();
                            }
                        }
                    });
                    bindDialog.show();
                }
            });
        }

        // Observation starts here during setup; the matching unregister is in dismiss().
        SdkProvider.getInstance().addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // The isShowing() check keeps a prompt that is already closed from being dismissed
            // again on later updates.
            if (isShowing()) {
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss() on every close path, including the one triggered from
        // update().
        SdkProvider.getInstance().deleteObserver(this);
    }
}
