/*
 * Turns raw touch events on the floating view into drags, taps, long presses and edge snaps.
 * handleTouch passes each event to a GestureDetector first, then moves the host by raw-coordinate
 * deltas or, on release, asks the owned EdgeScroller to snap; the scroller reports back through
 * onScrollEnd. The host calls prepareEdgeAnim after each move and reads the edgeMode, rotation and
 * fraction fields it leaves behind.
 */
package cn.m4399.operate.extension.fab;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.m4399.operate.provider.SdkProvider;

/**
 * Handles touch interactions: dragging, long-press, single tap, and edge anchoring.
 */
class FloatTouchHandler implements EdgeScroller.EdgeScrollListener {
    /**
     * Static, so each constructor call overwrites it with the value for its own context.
     */
    private static int touchSlop;

    // Edge codes: 1 left, 2 right, 3 top, 4 bottom
    int edgeMode = 1;
    int downX;
    int downY;
    int rotation;
    float fraction;

    private final FloatHost host;
    private final EdgeScroller edgeScroller;
    private final GestureDetector gestureDetector;

    private int lastRawX;
    private int lastRawY;
    private boolean clicked;
    private boolean pinned;
    private boolean needsAutoHide;
    FloatTouchHandler(final FloatHost host) {
        this.host = host;
        this.edgeScroller = new EdgeScroller(host, this);
        touchSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
        this.gestureDetector = new GestureDetector(host.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                host.onSingleTap();
                clicked = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                host.onLongPress();
                snapToEdge();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * Determines whether the view has been dragged too far beyond the screen bounds.
     */
    private boolean isOutside() {
        int midSize = host.getViewSize() / 2;
        int screenX = host.getScreenX();
        int screenY = host.getScreenY();
        return screenX < -midSize || screenX > host.getScreenWidth() + midSize
                || screenY < -midSize || screenY > host.getScreenHeight() + midSize;
    }

    /**
     * Computes the edge mode, rotation angle and fraction based on the position.
     */
    void prepareEdgeAnim(int x, int y) {
        int bw = host.getViewSize();
        float xx = x;
        float yy = y;
        // Bottom is tested first, so a bottom-left corner counts as bottom; when no branch
        // matches, edgeMode keeps its previous value and rotation and fraction stay 0. With size
        // 100 (half 50), x = -25 on the left gives rotation 45 and fraction 0.5, and y = -25 at
        // the top gives rotation -90 and fraction 0.5.
        float halfSize = bw >> 1;
        rotation = 0;
        fraction = 0;
        if (y > 0) {
            if (y >= host.getScreenHeight() - bw) {
                edgeMode = 4;
                fraction = (yy - host.getScreenHeight() + bw) / halfSize;
            } else if (x <= 0 && y < host.getScreenHeight() * 5 / 6) {
                edgeMode = 1;
                rotation = (int) (-xx * (float) 90 / halfSize);
                fraction = Math.abs(rotation / (float) 90);
            } else if (x >= host.getScreenWidth() - bw) {
                edgeMode = 2;
                rotation = (int) ((xx - host.getScreenWidth() - bw) * (float) -90 / halfSize);
                fraction = (xx - host.getScreenWidth() + bw) / halfSize;
            }
        } else {
            edgeMode = 3;
            rotation = (int) (yy * (float) 180 / halfSize);
            fraction = Math.abs(rotation / (float) 180);
        }
    }

    void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public void onScrollEnd() {
        // needsAutoHide is set only by a finger release, so snaps started elsewhere end without
        // forwarding; the flag is cleared after one use.
        if (needsAutoHide) {
            if (SdkProvider.getInstance().getFabController().isFabDocked()) {
                host.onScrollEnd();
            }
            needsAutoHide = false;
        }
    }

    /**
     * Processes touch events for dragging, scrolling, and anchoring.
     */
    boolean handleTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch cancels any snap or pending hide and makes the view fully opaque.
            edgeScroller.stopScroll();
            host.setInteractive(false);

            downX = lastRawX = (int) event.getRawX();
            downY = lastRawY = (int) event.getRawY();
            clicked = false;
            host.setAlpha(255);
        }
        gestureDetector.onTouchEvent(event);
        // clicked is reset only on ACTION_DOWN, so after a tap the rest of that gesture is
        // consumed without dragging.
        if (clicked) {
            return true;
        }
        // A pinned view never follows the finger; moving beyond the slop, measured as the larger
        // of the two axis distances, snaps it and reports a drag start.
        if (pinned) {
            if (Math.max(Math.abs(event.getRawX() - downX), Math.abs(event.getRawY() - downY)) > touchSlop) {
                snapToEdge();
                host.notifyDragState(host.getContext(), true);
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int rx = (int) event.getRawX();
            int ry = (int) event.getRawY();
            // Steps are taken from the previous event, while the slop test uses the down point,
            // e.g. slop 8 and a total move of (5, 9) start the drag.
            int dx = rx - lastRawX;
            int dy = ry - lastRawY;
            lastRawX = rx;
            lastRawY = ry;
            boolean moved = Math.max(Math.abs(rx - downX), Math.abs(ry - downY)) > touchSlop;
            if (moved && !isOutside()) {
                host.moveBy(dx, dy);
                int x = host.getScreenX();
                int y = host.getScreenY();
                host.notifyMoved(x, y);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Marks the coming snap as started by a release, so onScrollEnd forwards it.
            needsAutoHide = true;
            host.notifyDragState(host.getContext(), false);
            snapToEdge();
        }
        return true;
    }

    void snapToEdge() {
        edgeScroller.snapToEdge();
    }

    void cancelScroll() {
        edgeScroller.cancelScroll();
    }
}
