/*
 * Sits between the adapters and the caller's AdCallback. Each event updates the ready and reward
 * flags, reports stats when autoRefresh is on, and posts the callback to the main thread. ready
 * turns true on onLoaded and false on onError or onClose. rewardCompleted is set by
 * onVideoAdComplete and cleared on close, after it has decided whether an unfinished view is
 * reported.
 */
package com.elvatix.adunion.rewardvideo;

import lib.common.kit.util.Log2;
import lib.common.kit.util.MainThread;

import com.elvatix.adunion.base.AdBase;
import com.elvatix.adunion.h.config.StatReporter;
import com.elvatix.adunion.listener.AdCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 激励视频回调分发：记录状态、上报统计，并在主线程转发给外部监听器
 */
public class RewardVideoDispatcher extends AdBase implements AdCallback {
    /**
     * Atomic flags, so state set from callback threads is visible to isReady callers on other
     * threads.
     */
    protected AtomicBoolean rewardCompleted = new AtomicBoolean(false);
    protected AtomicBoolean ready = new AtomicBoolean(false);

    private AdCallback listener;

    public RewardVideoDispatcher(){

    }

    public RewardVideoDispatcher(boolean shouldRefreshWhenAvailable) {
        super(shouldRefreshWhenAvailable);
    }

    @Override
    public void onClick() {
        Log2.debug("au4399-reward-video", "video ad clicked");
        if (autoRefresh) {
            StatReporter.reportToutiaoClick(adPosition, errorCount);
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    @Override
    public void onShow() {
        Log2.debug("au4399-reward-video", "video ad show");
        if (autoRefresh) {
            StatReporter.reportToutiaoShow(adPosition, errorCount);
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onShow();
                }
            }
        });
    }

    @Override
    public void onError(final String errorMsg) {
        Log2.debug("au4399-reward-video", errorMsg);
        // Cleared before the post, so isLoaded() is already false when this returns.
        ready.set(false);

        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(errorMsg);
                }
            }
        });
    }

    @Override
    public void onLoaded() {
        Log2.debug("au4399-reward-video", "video ad loaded");
        ready.set(true);

        MainThread.post(new Runnable() {
            @Override public void run() {
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        });
    }

    @Override
    public void onClose() {
        Log2.debug("au4399-reward-video", "video ad closed");

        // For example, a close after onVideoAdComplete reports nothing extra, while a close with
        // no reward reports a not-complete view.
        if (!rewardCompleted.get() && autoRefresh) {
            StatReporter.reportToutiaoVideoNotComplete(adPosition, errorCount);
        }
        // Both flags reset so the next load and view start fresh.
        rewardCompleted.set(false);
        ready.set(false);

        MainThread.post(new Runnable() {
            @Override public void run() {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    @Override
    public void onVideoAdComplete() {
        Log2.debug("au4399-reward-video", "video ad complete");
        if (autoRefresh) {
            StatReporter.reportToutiaoVideoReward(adPosition, errorCount);
        }
        rewardCompleted.set(true);

        MainThread.post(new Runnable() {
            @Override public void run() {
                if (listener != null) {
                    listener.onVideoAdComplete();
                }
            }
        });
    }

    /**
     * The field is read inside each posted task, so the event goes to whichever callback is set
     * when the task runs, and is dropped if that is null.
     */
    public void setListener(AdCallback listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready.get();
    }
}
