/*
 * Modal dialog whose positive button counts down once a second. At zero, or when the button is
 * pressed, it closes the SDK windows and clears the pending-login flag. showCountdown shows at
 * most one such dialog at a time on the provider's top activity. initData starts the Countdown on
 * the positive button's view, and dismiss stops it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;

class CountdownDialog extends AppDialog {
    /**
     * True from show until the dismiss listener runs; it keeps a second dialog from opening.
     */
    private static boolean dialogShowing;

    private final int seconds;
    private final String suffix;

    private Countdown countdownView;

    public CountdownDialog(final Activity activity, String title, String suffix, int seconds) {
        super(activity, new AbsDialog.Builder().setTitle(title)
                .setPositiveButton(suffix, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WindowLayoutHelper.sendCloseBroadcasts(activity);
                        AccountHelper.setLoginPending(false);
                        dialog.dismiss();
                    }
                }));
        this.suffix = suffix;
        this.seconds = seconds;
        setOwnerActivity(activity);
    }


    /**
     * Does nothing for a dead top activity or while a dialog is already showing; synchronized so
     * that two callers cannot both pass the check.
     */
    static synchronized void showCountdown(String title, String btnText, int seconds) {
        Activity activity = SdkProvider.getInstance().getTopActivity();
        if (!Checks.isActivityAlive(activity) || dialogShowing) {
            return;
        }
        CountdownDialog dialog = new CountdownDialog(activity, title, btnText, seconds);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        dialog.show();
        dialogShowing = true;
    }

    @Override
    public void dismiss() {
        // Removes the pending tick before closing, so no update or auto-close runs on a dismissed
        // dialog.
        countdownView.stopCountdown();
        super.dismiss();
    }


    @Override
    protected void initData() {
        super.initData();
        TextView positive = findViewById(ResUtils.getIdRes("m4399_id_tv_positive"));

        countdownView = new Countdown(positive);
        countdownView.startCountdown();
    }

    /**
     * Ticks through a Runnable posted on the button view. Example with 3 seconds: it shows 3, then
     * 2 and 1 a second apart, and dismisses at the third tick. A start value of 0 or less reaches
     * neither branch, so the text stays as it is until the button is pressed.
     */
    private class Countdown {
        private final TextView textView;
        private int remaining;

        Countdown(TextView wrapTextView) {
            textView = wrapTextView;
            remaining = seconds;
        }

        void startCountdown() {
            final int fmtRes = ResUtils.getStringId("m4399_ope_init_kickoff_fmt");

            textView.setText(ResUtils.getFormattedString(fmtRes, suffix, remaining));

            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    --remaining;
                    if (remaining > 0) {
                        textView.setText(ResUtils.getFormattedString(fmtRes, suffix, remaining));
                        textView.postDelayed(this, 1000);
                    } else if (0 == remaining) {
                        CountdownDialog.this.dismiss();
                        WindowLayoutHelper.sendCloseBroadcasts(SdkProvider.getInstance().getTopActivity());
                        AccountHelper.setLoginPending(false);
                    }
                }
            }, 1000);
        }

        void stopCountdown() {
            // The handler is null while the view is detached, and then nothing is removed;
            // otherwise every callback on it is cleared, not just the tick.
            Handler handler = textView.getHandler();
            if (null != handler) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }
}
