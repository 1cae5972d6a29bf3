/*
 * Relays connectivity broadcasts to one static listener and reports only when the network type
 * changes. register() replaces any earlier listener and registers the shared receiver on the
 * application context. unregister() removes the receiver and swallows any failure.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.util.DeviceUtils;

/**
 * 监控网络状态变化
 */
public class NetworkMonitor {
    /**
     * Holds the last reported type; it is null until the first report, so the first broadcast
     * always passes.
     */
    private static String lastNetwork;
    private static NetworkChangeListener listener;
    private static boolean registered;

    public static void unregister(Context activity) {
        try {
            if (registered) {
                // Any exception is ignored, for example the IllegalArgumentException thrown for a
                // receiver that is not registered.
                activity.getApplicationContext().unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception ignored) {
            // ignore
        }
    }

    public static void register(Context activity, NetworkChangeListener listener) {
        NetworkMonitor.listener = listener;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.getApplicationContext().registerReceiver(connectivityReceiver, filter);
        registered = true;
    }

    private static final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // A broadcast whose type equals the last reported one is dropped, so repeated
                // broadcasts for the same network give a single callback.
                if (lastNetwork != null && lastNetwork.equals(DeviceUtils.getNetworkType())) {
                    return;
                }
                if (listener != null) {
                    listener.onNetworkChanged(DeviceUtils.getNetworkType());
                    lastNetwork = DeviceUtils.getNetworkType();
                }
            }
        }
    };

    public interface NetworkChangeListener {
        void onNetworkChanged(String state);
    }
}
