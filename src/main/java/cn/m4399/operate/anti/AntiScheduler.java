/*
 * Runs tasks on the main thread through one handler. A task given to postDelayed is wrapped and
 * kept in a map by task, so remove can find both the plain posting and the wrapper.
 */
package cn.m4399.operate.anti;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** Runs tasks on the main thread: post once, postDelayed again every delay until removed. */
class AntiScheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Runnable, Runnable> repeating = new HashMap<>();

    void post(Runnable task) {
        handler.post(task);
    }

    void postDelayed(final Runnable task, final long delay) {
        remove(task);
        Runnable repeat = new Runnable() {
            @Override
            public void run() {
                // The wrapper posts itself again before running the task. A task that calls remove
                // on itself during run therefore still stops repeating.
                handler.postDelayed(this, delay);
                task.run();
            }
        };
        repeating.put(task, repeat);
        handler.postDelayed(repeat, delay);
    }

    void remove(Runnable task) {
        // This clears a copy queued by post. The map lookup clears the repeating wrapper.
        handler.removeCallbacks(task);
        Runnable repeat = repeating.remove(task);
        if (repeat != null) {
            handler.removeCallbacks(repeat);
        }
    }

    void cancelAll() {
        handler.removeCallbacksAndMessages(null);
        repeating.clear();
    }
}
