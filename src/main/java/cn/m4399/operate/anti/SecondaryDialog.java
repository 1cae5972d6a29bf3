/*
 * Dialog that can be closed from anywhere by broadcasting ACTION_CLOSE_SECONDARY. The action
 * carries the app id as a suffix, so dialogs of different apps do not react to each other. The
 * receiver is registered on the Application at construction and removed on the first dismiss, and
 * the real dismiss follows 800 ms later.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;

public class SecondaryDialog extends BaseDialog {
    /**
     * The value is built when the class loads, so SdkProvider's config must be ready before
     * SecondaryDialog is first used.
     */
    public static final String ACTION_CLOSE_SECONDARY =
            "close.secondary.dialog" + SdkProvider.getInstance().getConfig().appInfo.appId;

    private BroadcastReceiver closeReceiver;

    public SecondaryDialog(Activity context, AbsDialog.Builder data) {
        super(context, data);
        setOwnerActivity(context);
        registerCloseReceiver(context);
    }

    /**
     * Dismisses this dialog when the close action is broadcast.
     */
    private void registerCloseReceiver(Activity context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLOSE_SECONDARY);

        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A failure in dismiss is printed, not thrown, inside the receiver.
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        int apiVer = Build.VERSION.SDK_INT;
        Application application = context.getApplication();
        // From API 33, dynamic registration must state whether the receiver is exported.
        // RECEIVER_EXPORTED lets broadcasts from outside the app reach it, and older versions use
        // the plain overload.
        if (apiVer >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(closeReceiver, filter,
                    Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(closeReceiver, filter);
        }
    }

    @Override
    public void dismiss() {
        // The receiver is removed right away, before the delayed dismiss. Nulling the field makes
        // a repeat dismiss skip it, since unregistering the same receiver twice throws
        // IllegalArgumentException.
        if (null != getOwnerActivity() && null != closeReceiver) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        // The delayed dismiss runs on the calling thread's looper; its exceptions are only
        // printed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    SecondaryDialog.super.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);
    }

    /**
     * No data to bind; the content comes entirely from the builder.
     */
    @Override
    protected void initData() {
    }
}
