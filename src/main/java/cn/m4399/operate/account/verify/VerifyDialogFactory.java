/*
 * Chooses and shows the verification dialog that matches a VerifyInfo type. Types 1 to 4 open a
 * dialog that later reports through the callback. Type 5 reports failure code 104 with the server
 * message at once and then shows an exit dialog. A failure to show any of them is only printed, so
 * no result comes from this code in that case.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;

public class VerifyDialogFactory {
    /**
     * The positive button's action string decides what happens. "kill_process" closes the dialog,
     * destroys the anti-addiction manager and exits the app from the top activity. "exit_popup"
     * only closes the dialog, and any other value leaves it open. info.action must not be null,
     * since equals is called on it.
     */
    private Dialog buildExitDialog(final VerifyInfo info) {
        Activity context = SdkProvider.getInstance().getTopActivity();
        return new AppDialog(context, new AbsDialog.Builder()
                .setTitle2(info.title)
                .setPositiveButton(info.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (info.action.equals("kill_process")) {
                            dialog.dismiss();
                            SdkProvider.getInstance().getAntiAddictionManager().destroy();
                            AppUtils.exitApp(SdkProvider.getInstance().getTopActivity());
                        } else if (info.action.equals("exit_popup")){
                            dialog.dismiss();
                        }
                    }
                })
        );
    }

    public void showVerifyDialog(Activity context, VerifyInfo info, String phone,
                                 ResultCallback<ParamsBuilder> callback) {
        Dialog dlg;
        switch (info.type) {
            // Placing default before case 1 sends any unknown type, such as 0 or 9, to the SMS
            // dialog.
            default:
            case 1:
                dlg = new SmsVerifyFragment(context, phone, callback);
                break;
            case 2:
                dlg = new BlockVerifyFragment(context, info.abId, callback);
                break;
            case 3:
                dlg = new ClickVerifyFragment(context, info.abId, callback);
                break;
            case 4:
                dlg = new SmVerifyDialog(context, info.abId, info.verifyKey, callback);
                break;
            case 5:
                // The failure is reported before the exit dialog is built, so the caller learns
                // the outcome even if showing fails.
                callback.onResult(new Result<>(104, false, info.message));
                dlg = buildExitDialog(info);
                break;
        }

        try {
            // show can throw when the activity's window is no longer usable; the exception is
            // caught and printed here.
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
