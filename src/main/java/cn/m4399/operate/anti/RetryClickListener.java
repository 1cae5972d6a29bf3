/*
 * Confirm-button handler that repeats the verify call with the stored arguments, passing the
 * confirm dialog so that verify dismisses it after the reply.
 */
package cn.m4399.operate.anti;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final VerifyResultCallback parent;

    RetryClickListener(final VerifyResultCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RealNameVerifier.verify(this.parent.activity, this.parent.name, this.parent.idCard, this.parent.dialog, dialog, this.parent.callback);
    }
}
