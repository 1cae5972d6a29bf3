/*
 * Moves the floating view to its nearest edge with a Scroller animation, then after 3000 ms dims
 * it and slides it half off that edge. snapToEdge picks the edge, startScroll resets the Scroller
 * and posts this Runnable, and run advances one frame per post by passing position deltas to
 * FloatHost.moveBy. edgeMode is written by snapToEdge and read later by startEdgeScroll.
 */
package cn.m4399.operate.extension.fab;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

/**
 * Handles scrolling the view to the nearest screen edge.
 */
class EdgeScroller implements Runnable {

    interface EdgeScrollListener {
        void onScrollEnd();
    }

    private final FloatHost host;
    private final Scroller scroller;
    private final EdgeScrollListener listener;

    /**
     * Scroller offset from the previous frame; run subtracts it to turn absolute offsets into
     * steps, e.g. offsets 30 then 45 give moveBy(15).
     */
    private int lastX;
    private int lastY;
    private boolean started;
    /**
     * True while a snap runs; startEdgeScroll clears it after starting the half-hide, so the end
     * of that animation re-enables touch instead of scheduling another hide.
     */
    private boolean scrollingToEdge;
    // Edge codes: 1 left, 2 right, 3 top, 4 bottom
    private int edgeMode = 1;

    /**
     * Kept as one instance so stopScroll can cancel a pending hide by identity.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            startEdgeScroll();
        }
    };

    EdgeScroller(FloatHost host, EdgeScrollListener listener) {
        this.listener = listener;
        this.scroller = new Scroller(host.getContext(), new AccelerateDecelerateInterpolator());
        this.host = host;
    }

    /**
     * Gives 250 ms per 800 px with a 100 ms floor, e.g. 400 px gives 125 ms, and 200 px gives 62,
     * which is raised to 100.
     */
    private int computeDuration(int distance) {
        float duration = Math.abs(distance) * 1f / 800;
        duration = duration * 250;
        return Math.max((int) duration, 100);
    }

    /**
     * Dims the view and slides it half off-screen at the current edge.
     */
    private void startEdgeScroll() {
        // Lowers alpha from the 255 set on touch-down to 178 for the idle look.
        host.setAlpha(178);

        int size = host.getViewSize();
        int halfSize = size / 2;
        switch (edgeMode) {
            case 1:
                startScroll(-halfSize, 0, 100);
                break;
            case 2:
                startScroll(halfSize, 0, 100);
                break;
            case 3:
                startScroll(0, -halfSize, 100);
                break;
            case 4:
                startScroll(0, halfSize, 100);
                break;
        }
        scrollingToEdge = false;
    }

    /**
     * Initiates a {@link Scroller}.
     * <p>
     * Stops before calling.
     *
     * @param dx deltaX
     * @param dy deltaY
     * @param duration duration
     */
    private void startScroll(int dx, int dy, int duration) {
        if (!started) {
            started = true;
        }
        // Cancels any running animation and pending hide first, so only one movement drives the
        // view; the Scroller starts at (0, 0), which is why lastX and lastY restart at 0.
        stopScroll();
        scroller.startScroll(0, 0, dx, dy, duration);
        host.post(this);
        lastX = 0;
        lastY = 0;
        scrollingToEdge = true;
    }

    /**
     * Cancels any existing hide callback and schedules a new one.
     */
    private void scheduleHide() {
        stopScroll();
        host.postDelayed(hideRunnable, 3000);
    }

    /**
     * Snaps to the nearest screen edge with animation.
     */
    void snapToEdge() {
        // Touch stays disabled through the snap and the later half-hide; run turns it back on.
        host.setInteractive(false);
        int DBW = host.getViewSize();
        int halfDBW = DBW / 2;
        int screenX = host.getScreenX();
        int screenY = host.getScreenY();
        int dx = 0;
        int dy = 0;
        int screenWidth = host.getScreenWidth();
        int screenHeight = host.getScreenHeight();
        int duration;
        // The top and bottom bands are the outer sixths of the screen, measured at the view's
        // center; inside them x is only pulled back within [0, width - size] and y goes flush to
        // that edge.
        if (screenY + halfDBW < screenHeight / 6) {
            edgeMode = 3;
            if (screenX < 0) {
                dx = -screenX;
            } else if (screenX > screenWidth - halfDBW * 2) {
                dx = screenWidth - halfDBW * 2 - screenX;
            }
            dy = -screenY;
            duration = computeDuration(screenY);
        } else if (screenY + halfDBW > screenHeight * 5 / 6) {
            edgeMode = 4;
            if (screenX < 0) {
                dx = -screenX;
            } else if (screenX > screenWidth - halfDBW * 2) {
                dx = screenWidth - halfDBW * 2 - screenX;
            }
            dy = screenHeight - halfDBW * 2 - screenY;
            duration = computeDuration(screenHeight - screenY);
        } else {
            // Between the bands the view goes to the nearer side, e.g. width 1000, size 100 and x
            // 600 give right, dx 300 and duration computeDuration(400) = 125 ms.
            if (screenX < (screenWidth / 2)) {
                edgeMode = 1;
                dx = -screenX;
                duration = computeDuration(screenX);
            } else {
                edgeMode = 2;
                dx = screenWidth - halfDBW * 2 - screenX;
                duration = computeDuration(screenWidth - screenX);
            }
            startScroll(dx, dy, duration);
            return;
        }
        startScroll(dx, dy, duration);
    }

    /**
     * Immediately stops the edge scroll.
     */
    void stopScroll() {
        host.removeCallbacks(hideRunnable);
        scroller.forceFinished(true);
        host.removeCallbacks(this);
    }

    /**
     * Cancels all pending scroll and hide operations.
     */
    void cancelScroll() {
        stopScroll();
        host.removeCallbacks(hideRunnable);
        started = false;
    }

    @Override
    public void run() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            int dx = x - lastX;
            int dy = y - lastY;
            host.moveBy(dx, dy);
            host.post(this);
            lastX = x;
            lastY = y;
        } else {
            host.removeCallbacks(this);
            // A finished snap schedules the hide and tells the listener; onSnapFinished fires
            // after every animation.
            if (scrollingToEdge) {
                scheduleHide();
                listener.onScrollEnd();
            }
            host.onSnapFinished();
            if (!scrollingToEdge) {
                host.setInteractive(true);
            }
        }
    }
}
