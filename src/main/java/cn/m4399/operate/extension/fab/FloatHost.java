/*
 * Callback surface that EdgeScroller and FloatTouchHandler use to move, fade and measure the
 * floating view and to forward events; FloatWindow implements it, so positions, sizes and posting
 * come from that window.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;

/**
 * Interface for callbacks to operate on the host float view.
 */
interface FloatHost {

    void setAlpha(int alpha);

    void moveBy(int dx, int dy);

    void setInteractive(boolean interactive);

    void onSnapFinished();

    void notifyMoved(int x, int y);

    void onSingleTap();

    void onLongPress();

    boolean post(Runnable r);

    boolean postDelayed(Runnable r, long delayMillis);

    boolean removeCallbacks(Runnable r);

    int getScreenX();

    int getScreenY();

    void onScrollEnd();

    Context getContext();

    int getScreenWidth();

    int getScreenHeight();

    int getViewSize();

    void notifyDragState(Context context, boolean dragging);
}
