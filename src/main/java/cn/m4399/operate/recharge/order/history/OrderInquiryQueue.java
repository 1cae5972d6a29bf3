/*
 * A main-looper timer that every ten seconds merges the store's pending orders into an in-memory
 * map, advances each by one slice and inquires on those whose slice is complete. Static state
 * holds the one active queue and a pause flag shared by all instances.
 */
package cn.m4399.operate.recharge.order.history;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.RechargeCallback;
import cn.m4399.operate.util.Result;

/**
 * Asks the server, in the background, about the pending orders of the current user: each tick is
 * a slice of an order, asked on its complete slices, ever more sparsely, until it is paid or its
 * slices run out. A paid order is told to the handler with its payId. The history pauses it.
 */
public class OrderInquiryQueue {
    private static final long TICK = 10_000L;
    /**
     * The queue that loadOrders resets. start sets it, and stop clears it only if it still points
     * at the stopping queue, so stopping an older queue leaves a newer one in place.
     */
    private static OrderInquiryQueue active;
    private static boolean paused;

    private final RechargeCallback handler;
    private final Map<String, OrderRecord> records = new HashMap<>();
    private final Set<String> exhausted = new HashSet<>();
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            inquireDue();
            // Reposted after each pass, so the loop runs until stop removes it.
            timer.postDelayed(this, TICK);
        }
    };

    public OrderInquiryQueue(RechargeCallback handler) {
        this.handler = handler;
    }

    public void start() {
        active = this;
        timer.postDelayed(tick, TICK);
    }

    public void stop() {
        timer.removeCallbacks(tick);
        if (active == this) {
            active = null;
        }
    }

    public static void loadOrders() {
        // Unpauses and forgets both the tracked and the exhausted orders, so the next tick reads
        // every pending order in again.
        paused = false;
        if (active != null) {
            active.records.clear();
            active.exhausted.clear();
        }
    }

    public static void clearQueryQueue() {
        paused = true;
    }

    private void inquireDue() {
        OrderHistoryStore history = PayManager.getInstance().getOrderHistory();
        // When paused, or with no history to read, the tick does nothing but is still reposted.
        if (paused || history == null) {
            return;
        }
        for (OrderRecord record : history.getPendingOrders()) {
            // The map keeps one entry per payId, and an exhausted order stays out until loadOrders
            // clears the set.
            if (!records.containsKey(record.payId) && !exhausted.contains(record.payId)) {
                records.put(record.payId, record);
            }
        }
        for (Iterator<OrderRecord> it = records.values().iterator(); it.hasNext(); ) {
            final OrderRecord record = it.next();
            record.addSlice();
            if (record.isSliceExhausted()) {
                exhausted.add(record.payId);
                it.remove();
            } else if (record.isSliceComplete()) {
                OrderHistoryStore.inquire(record.payId, new cn.m4399.operate.util.ResultCallback<Integer>() {
                    @Override
                    public void onResult(Result<Integer> result) {
                        // Only a paid answer acts; failures and other statuses keep the order for
                        // later slices.
                        if (result.isSuccess() && result.getData() == 0) {
                            PayManager.getInstance().getOrderHistory().update(record.payId, 0);
                            records.remove(record.payId);
                            handler.onChecked(0, record.payId);
                        }
                    }
                });
            }
        }
    }
}
