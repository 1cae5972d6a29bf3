package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread after a delay in milliseconds, until cancelled.
 */
public class DelayedTasks {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void runDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    public static void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }
}
