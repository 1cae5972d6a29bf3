package cn.m4399.operate.retry;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.RetryAction;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.ResultListener2;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;

/**
 * {@link FailureDialog} presents a failed result in a message dialog with a retry action;
 * successful results are passed on to the given listener.
 *
 * @param <T> Real type to the handling value of the given result.
 */
public class FailureDialog<T> extends AppDialog implements ResultHandler<T> {

    /**
     * Not cancelable and its only button is retry, so while results keep failing the dialog stays
     * until retry succeeds.
     */
    public FailureDialog(Activity ctx, final RetryAction retryAction) {
        super(ctx, new AbsDialog.Builder().setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                .setTitle3(ResUtils.getStringId("m4399_ea_al_result_handler_failure_dialog_title"))
                .setCancelable2(false)
                .setNegativeButton(ResUtils.getStringId("m4399_action_retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retryAction.retry();
                            }
                        }), ResUtils.getStringId("m4399_ea_al_result_handler_failure_dialog_message")
        );
    }

    /**
     * Failures only show the dialog and never reach the listener; a success closes it first, then
     * is forwarded.
     */
    @Override
    public void handleResult(Result<T> result, ResultListener2<T> handler) {
        if (!result.isSuccess()) {
            show();
        } else {
            if (isShowing()) {
                dismiss();
            }
            handler.onResult(result);
        }
    }
}
