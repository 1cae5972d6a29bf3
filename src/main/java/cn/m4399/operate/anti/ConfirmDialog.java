package cn.m4399.operate.anti;

import android.app.Activity;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;

/** The under-18 confirmation: a message dialog with the label's title and buttons. */
class ConfirmDialog extends AppDialog {
    ConfirmDialog(Activity activity, AbsDialog.Builder builder, String title, String message) {
        super(activity, builder.setTitle2(title), message);
    }
}
