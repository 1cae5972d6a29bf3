/*
 * Wraps activity launches and short toasts around the shared application context held by Support.
 * The launch helpers report success as a boolean instead of throwing. The toast helpers do nothing
 * until that context has been set.
 */
package cn.m4399.operate.util;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.Toast;

public class ActivityUtils {

    public static boolean startActivityWithTransition(Activity context, Intent intent) {
        try {
            context.startActivity(intent);
            Support.Options options = Support.getOptions();
            if (options != null) {
                // Called right after startActivity so it applies to this launch; before
                // Support.init the default options carry animation ids of 0, which turns the
                // transition off.
                context.overridePendingTransition(options.launchAnim, options.exitAnim);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean startActivityInNewTask(Intent intent) {
        try {
            // Needed because the application context is not an activity; note that the flag is
            // added to the caller's own Intent object.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Support.getContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void showToastRes(@StringRes int id) {
        if (Support.getContext() != null) {
            Toast.makeText(Support.getContext(), id, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(final CharSequence text) {
        if (Support.getContext() != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(Support.getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

}
