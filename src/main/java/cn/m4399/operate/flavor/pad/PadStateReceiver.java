/*
 * Broadcast receiver that makes its check fragment re-read the pad state on each broadcast, plus a
 * helper that opens the system wireless settings.
 */
package cn.m4399.operate.flavor.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Refreshes the pad check when the network or an installed package changes.
 */
class PadStateReceiver extends BroadcastReceiver {
    private final CheckFragment fragment;

    PadStateReceiver(CheckFragment fragment) {
        this.fragment = fragment;
    }

    static void openNetworkSettings(Context context) {
        // NEW_TASK lets this start from a context that is not an activity.
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every delivered broadcast triggers a refresh; the intent's action is not checked.
        fragment.refreshStatus();
    }
}
