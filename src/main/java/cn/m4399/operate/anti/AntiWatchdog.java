/*
 * Holds one delayed tick: start posts it 5000 ms out, stop cancels anything queued, and the tick
 * reports to the owner's setEnabled.
 */
package cn.m4399.operate.anti;

import cn.m4399.operate.provider.SdkProvider;

/** Reports the SDK's state to the anti-addiction view after a delay. */
class AntiWatchdog {
    private final AntiAddictionView owner;

    private final AntiScheduler scheduler = new AntiScheduler();
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // The value passed is the negation of needsServerCheck.
            owner.setEnabled(!SdkProvider.getInstance().needsServerCheck());
        }
    };

    AntiWatchdog(AntiAddictionView owner) {
        this.owner = owner;
    }

    void stop() {
        scheduler.cancelAll();
    }

    void start() {
        scheduler.postDelayed(tickTask, 5000L);
    }
}
