/*
 * A single process-wide FIFO of banners; its methods lock the manager, so banners can be queued
 * and taken from any thread.
 */
package cn.m4399.operate;

import java.util.LinkedList;

/**
 * The banners waiting while another one shows, first in, first out.
 */
public class BannerManager {
    private static final BannerManager instance = new BannerManager();
    private final LinkedList<FloatBanner> queue = new LinkedList<>();

    public static BannerManager getInstance() {
        return instance;
    }

    public synchronized void enqueue(FloatBanner banner) {
        queue.add(banner);
    }

    /**
     * Returns null when no banner is waiting.
     */
    public synchronized FloatBanner poll() {
        return queue.poll();
    }

    public synchronized void clear() {
        queue.clear();
    }
}
