/*
 * Guards SDK entry points. Each one checks its inputs or the SDK state, logs an error under the
 * module name and returns early when a check fails, and otherwise hands the work to the UI thread
 * of the activity. initSdk starts SdkInitializer, and refreshAccount clears the pending-login flag
 * once the SDK reports it is initialized.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.Checks;

public class OperateBootstrap {

    public static void initSdk(Activity act, final OperateConfig config, final SdkHolder.StatusListener listener) {
        // The checks short-circuit, so only the first failure is logged, and config is
        // null-checked before getGameKey is called on it.
        if (!checkActivity(act)
                || !checkNotNull(config, "OpeConfig config")
                || !checkNotEmpty(config.getGameKey(), "String OpeConfig.mGameKey")
                || !checkNotNull(listener, "OperateCenter.OnInitGlobalListener listener")) {
            return;
        }

        // Starts to initialize SDK context.
        final Activity activity = act;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkInitializer.start(activity, config);
            }
        });
    }

    /**
     * Logs the label followed by "cannot be null", e.g. a null config logs "OpeConfig config
     * cannot be null".
     */
    private static boolean checkNotNull(Object what, String message) {
        boolean notNull = what != null;

        if (!notNull) {
            Log.e(SdkProvider.moduleName, message + " cannot be null");
        }

        return notNull;
    }

    private static boolean checkNotEmpty(String str, String message) {
        boolean notEmpty = !TextUtils.isEmpty(str);

        if (!notEmpty) {
            Log.e(SdkProvider.moduleName, message + " cannot be empty");
        }

        return notEmpty;
    }

    /**
     * Also logs when not initialized, so callers can use it directly as a guard.
     */
    public static boolean isInited() {
        boolean isInited = SdkInitializer.isInited();
        if (!isInited) {
            Log.e(SdkProvider.moduleName, SdkProvider.moduleName + " not inited");
        }
        return isInited;
    }

    public static void refreshAccount() {
        final Activity activity = SdkProvider.getInstance().getTopActivity();
        // The top activity may be null, and checkActivity covers that before runOnUiThread is
        // called.
        if (!checkActivity(activity) || !OperateBootstrap.isInited()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountHelper.setLoginPending(false);
            }
        });
    }

    private static boolean checkActivity(Activity activity) {
        boolean isAlive = Checks.isActivityAlive(activity);
        if (!isAlive) {
            Log.e(SdkProvider.moduleName, "Activity cannot be null or isFinishing");
        }
        return isAlive;
    }
}
