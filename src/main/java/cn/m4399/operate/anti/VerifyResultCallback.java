/*
 * Handles the confirmation label for an under-18 ID. On success it shows a confirm dialog and
 * hides the form; on failure it resubmits straight to the server. It keeps the original verify
 * arguments so that RetryClickListener can repeat the call.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.OkLabel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class VerifyResultCallback implements ResultCallback<OkLabel> {
    final Activity activity;
    final String name;
    final String idCard;
    final RealNameAuthDialog dialog;
    final ResultCallback callback;

    VerifyResultCallback(Activity activity, String name, String idCard, RealNameAuthDialog dialog, ResultCallback callback) {
        this.activity = activity;
        this.name = name;
        this.idCard = idCard;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<OkLabel> result) {
        if (result.isSuccess()) {
            OkLabel label = result.getData();
            AbsDialog.Builder builder = new AbsDialog.Builder()
                    .setPositiveButton(label.getPositive().getText(), new RetryClickListener(this))
                    .setNegativeButton(label.getNegative().getText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The parameter shadows the field and is the confirm dialog itself.
                            // Cancelling it fires the cancel listener, which re-shows the form.
                            dialog.cancel();
                        }
                    });
            final ConfirmDialog confirmDialog = new ConfirmDialog(activity, builder, label.getTitle(), label.getMessage());
            confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    VerifyResultCallback.this.dialog.show();
                }
            });
            confirmDialog.show();
            // hide rather than dismiss keeps the typed inputs for when the form is shown again.
            dialog.hide();
        } else {
            // The agreement flag was cleared before this fetch, so this call goes to the server
            // rather than fetching the label again.
            RealNameVerifier.verify(activity, name, idCard, dialog, null, callback);
        }
    }
}
