package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.util.AppUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ticks every interval seconds on the main thread once started, telling each listener whether the
 * app is in the background, the tick count, the seconds since start and the step. State listeners
 * hear when the app goes to the background or comes back. Stopped (or cancelled) it is expired.
 */
public class TaskScheduler implements Runnable {
    public enum EventType {
        APP_FOREGROUND, APP_BACKGROUND
    }

    public interface StateListener {
        void onStateChanged(EventType event);
    }

    /** A listener with its limit in seconds (the threshold, or duration, it waits for). */
    public abstract static class TimerListener {
        protected final long threshold;
        protected final long duration;
        protected final long limit;

        public TimerListener(long limit) {
            this.threshold = this.duration = this.limit = limit;
        }

        public abstract void onTick(boolean background, long ticks, long elapsedSec, long stepSec);
    }

    /** Counts time in periods: accumulated holds the seconds carried over. */
    public abstract static class TickListener extends TimerListener {
        protected final int period;
        protected long accumulated;

        public TickListener(int period) {
            super(period);
            this.period = period;
        }
    }

    /** Told of the elapsed and remaining seconds up to its limit. */
    public abstract static class TaskListener extends TimerListener {
        private long elapsed;

        public TaskListener(long limit) {
            super(limit);
        }

        @Override
        public final void onTick(boolean background, long ticks, long elapsedSec, long stepSec) {
            if (elapsed >= limit) {
                return;
            }
            elapsed = Math.min(limit, elapsed + stepSec);
            onProgress(false, elapsed, limit - elapsed, limit);
        }

        public abstract void onProgress(boolean canceled, long timeElapsed, long timeRemaining, long total);
    }

    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TimerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private long ticks;
    private boolean running;
    private boolean expired;
    private Boolean background;

    public TaskScheduler(long intervalSec) {
        this.interval = Math.max(1, intervalSec);
    }

    public boolean isExpired() {
        return expired;
    }

    public void addListener(TimerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TimerListener listener) {
        listeners.remove(listener);
    }

    public void addTimer(TimerListener listener) {
        addListener(listener);
    }

    public void removeTimer(TimerListener listener) {
        removeListener(listener);
    }

    public void addTickListener(TickListener listener) {
        addListener(listener);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void start() {
        if (!running) {
            running = true;
            expired = false;
            ticks = 0;
            handler.postDelayed(this, interval * 1000);
        }
    }

    public void stop() {
        running = false;
        expired = true;
        handler.removeCallbacks(this);
    }

    public void cancel() {
        stop();
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        ticks++;
        boolean inBackground = !AppUtils.isAppInForeground();
        if (background != null && background != inBackground) {
            for (StateListener l : stateListeners) {
                l.onStateChanged(inBackground ? EventType.APP_BACKGROUND : EventType.APP_FOREGROUND);
            }
        }
        background = inBackground;
        for (TimerListener l : listeners) {
            l.onTick(inBackground, ticks, ticks * interval, interval);
        }
        if (running) {
            handler.postDelayed(this, interval * 1000);
        }
    }
}
