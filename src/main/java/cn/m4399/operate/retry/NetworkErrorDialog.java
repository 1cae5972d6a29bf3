package cn.m4399.operate.retry;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.RetryAction;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.ResultListener2;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;

/**
 * {@link NetworkErrorDialog} presents a network error result in a dialog with a retry action;
 * all other results are passed on to the given listener.
 *
 * @param <T> Real type to the handling value of the given result.
 */
public class NetworkErrorDialog<T> extends AppDialog implements ResultHandler<T> {

    public NetworkErrorDialog(Activity ctx, final RetryAction retryAction) {
        super(ctx, new AbsDialog.Builder()
                .setNegativeButton(ResUtils.getStringId("m4399_action_retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retryAction.retry();
                            }
                        }));
    }

    /**
     * Only network errors are held back here; every other result, failed or not, is forwarded
     * after closing the dialog.
     */
    @Override
    public void handleResult(Result<T> result, ResultListener2<T> handler) {
        if (result.isNetworkError()) {
            // A repeated network error while the dialog is up gives a toast rather than showing it
            // again.
            if (isShowing()) {
                ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_network_error"));
            } else {
                show();
            }
        } else {
            if (isShowing()) {
                dismiss();
            }
            handler.onResult(result);
        }
    }
}
