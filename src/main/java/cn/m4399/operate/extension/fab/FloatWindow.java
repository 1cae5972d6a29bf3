/*
 * Floating ball window added through WindowManager; it implements FloatHost and connects its own
 * FloatTouchHandler and EdgeScroller to the window layout and to an optional FloatWindowListener.
 * It keeps two positions: posX/posY, a logical position that may sit up to half the view
 * off-screen, and layoutParams.x/y, clamped fully inside the screen and sent to updateViewLayout.
 * addToWindow must run before moves take effect, because moveBy ignores calls while detached.
 * Positions persist as screen fractions through savePosition and restorePosition, and
 * onSizeChanged re-snaps after the screen size changes.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.List;

/**
 * The floating ball that allows dragging and auto-adsorbing to the nearest edge
 * after being released. It can also be placed at a preset position and slide
 * half off-screen when not in use, executing animations and providing various callbacks.
 */
@SuppressLint("ViewConstructor")
class FloatWindow extends FloatViewBase implements LayoutWatcher.LayoutListener, FloatHost {

    /**
     * Listener for floating window events.
     */
    public interface FloatWindowListener {
        void onMove(int x, int y);

        void onDragStateChanged(Context context, boolean dragging);

        void onClick();

        void onScrollEnd();

        void onSnapFinished();

        void onLongPress();
    }

    private final FloatTouchHandler touchHandler;
    private FloatWindowListener listener;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;

    /**
     * Set from FloatWindowHelper.getScreenSize and changed only in onSizeChanged.
     */
    private int screenWidth;
    private int screenHeight;
    private int posX;
    private int posY;
    /**
     * Last position sent to WindowManager, used to skip redundant layout updates.
     */
    private int lastLayoutX;
    private int lastLayoutY;
    private boolean attached;

    FloatWindow(Context context, ViewOptions viewOptions) {
        super(context, viewOptions);
        touchHandler = new FloatTouchHandler(this);
        layoutParams = FloatWindowHelper.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> size = FloatWindowHelper.getScreenSize(context);
        screenWidth = size.first;
        screenHeight = size.second;
    }

    /**
     * Updates layout params position, ensuring view stays within screen bounds.
     */
    private void updateLayoutPosition(int x, int y) {
        WindowManager.LayoutParams params = layoutParams;
        params.x = posX = x;
        params.y = posY = y;
        int viewSize = getViewSize();
        int halfSize = viewSize / 2;
        // With width 1000 and size 100: x = -30 keeps posX -30 but sets params.x 0; x = -80 gives
        // params.x 0 and posX -50; x = 950 gives params.x 900 and posX 950.
        if ((x >= 0) && (x > screenWidth - viewSize)) {
            params.x = screenWidth - viewSize;
        } else if (x < 0) {
            params.x = 0;
        }

        if ((y >= 0) && (y > screenHeight - viewSize)) {
            params.y = screenHeight - viewSize;
        } else if (y < 0) {
            params.y = 0;
        }
        if (x < -halfSize) {
            posX = -halfSize;
        } else if (x > screenWidth - halfSize) {
            posX = screenWidth - halfSize;
        }

        if (y < -halfSize) {
            posY = -halfSize;
        } else if (y > screenHeight - halfSize) {
            posY = screenHeight - halfSize;
        }
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        applyAlpha(alpha);
    }

    /**
     * Performs the move operation by offset and updates the window layout.
     */
    @Override
    public void moveBy(int dx, int dy) {
        if (!attached) return;
        posX += dx;
        posY += dy;
        updateLayoutPosition(posX, posY);
        // Edge state comes from the logical position, so the view can react while the window
        // itself is held at the screen border.
        touchHandler.prepareEdgeAnim(posX, posY);
        edgeMode = touchHandler.edgeMode;
        applyRotation(touchHandler.rotation, touchHandler.fraction);
        // Once params are clamped, e.g. while dragging further past the left border, the window
        // does not move and updateViewLayout is skipped, but the rotation above is still applied.
        if (lastLayoutX == layoutParams.x && lastLayoutY == layoutParams.y) {
            return;
        }
        lastLayoutX = layoutParams.x;
        lastLayoutY = layoutParams.y;
        // Failures are printed and ignored, and lastLayoutX/Y keep the new values.
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyDragState(Context context, boolean dragging) {
        if (listener != null) {
            listener.onDragStateChanged(context, dragging);
        }
    }

    @Override
    public void setInteractive(boolean interactive) {
        applyInteractive(interactive);
    }

    @Override
    public int getScreenX() {
        return posX;
    }

    @Override
    public void notifyMoved(int x, int y) {
        if (listener != null) {
            listener.onMove(x, y);
        }
    }

    @Override
    public void onScrollEnd() {
        if (listener != null) {
            listener.onScrollEnd();
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Returns only when the view is detached and has no listener; an unchanged size is also
        // ignored.
        if (!attached && listener == null) {
            return;
        }

        if (width == screenWidth && height == screenHeight) {
            return;
        }

        // Only apply the new size while the SDK's current activity is the top task.
        ActivityManager manager = (ActivityManager) SdkProvider.getInstance().getTopActivity().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = manager.getRunningTasks(1);
        // A null or empty task list or a missing top activity also leaves the old size in place.
        if (runningTaskInfoList == null
                || runningTaskInfoList.size() <= 0
                || runningTaskInfoList.get(0).topActivity == null
                || !runningTaskInfoList.get(0).topActivity.getClassName().equals(SdkProvider.getInstance().getTopActivity().getClass().getName())
        ) {
            return;
        }

        screenWidth = width;
        screenHeight = height;
        // Snaps at once and again 100 ms later on the current thread's Looper, both times against
        // the new width and height.
        touchHandler.snapToEdge();

        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                touchHandler.snapToEdge();
            }
        }, 100);
    }

    @Override
    public int getScreenY() {
        return posY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public void onSnapFinished() {
        if (listener != null) {
            listener.onSnapFinished();
        }
    }

    @Override
    public void onLongPress() {
        if (listener != null) {
            listener.onLongPress();
        }
    }

    @Override
    public void onSingleTap() {
        if (listener != null) {
            listener.onClick();
        }
    }

    void setListener(FloatWindowListener listener) {
        this.listener = listener;
    }

    void setPinned(boolean pinned) {
        this.touchHandler.setPinned(pinned);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.handleTouch(event);
    }

    /**
     * Removes the floating ball from the window.
     *
     * @param keepListener keeps the listener; otherwise it is cleared.
     */
    void removeFromWindow(boolean keepListener) {
        if (attached) {
            // Animations are cancelled before detaching so that no posted frame or hide runs for
            // the removed view; a failed removal is only logged, and attached stays false.
            touchHandler.cancelScroll();
            attached = false;
            if (!keepListener) {
                listener = null;
            }
            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable t) {
                FabManager.LOG.d("remove scroll view failed {0}", t.getMessage());
                t.printStackTrace();
            }
        }
    }

    /**
     * Saves the current position as fractions of the screen size; -1 marks the preset position.
     */
    @SuppressLint("ApplySharedPref")
    void savePosition(boolean edge) {
        WindowManager.LayoutParams params = layoutParams;
        // Fractions come from the clamped params, e.g. params.x 450 on width 1000 saves 0.45; edge
        // = true stores -1 for both, which restorePosition reads as no saved position. commit
        // writes synchronously.
        float pctX = ((float) params.x / (float) screenWidth);
        float pctY = ((float) params.y / (float) screenHeight);
        PrefUtil.prefs(FloatWindow.class.getName()).putFloat("pctX", edge ? -1 : pctX).commit();
        PrefUtil.prefs(FloatWindow.class.getName()).putFloat("pctY", edge ? -1 : pctY).commit();
    }

    /**
     * Adds the floating ball to the window if it hasn't been added yet.
     */
    void addToWindow() {
        // The view is added only once, and only while the SDK's top activity is alive; the snap
        // runs on every call, and while detached it has no visible effect because moveBy returns
        // early.
        if (!attached && Checks.isActivityAlive(SdkProvider.getInstance().getTopActivity())) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }
        touchHandler.snapToEdge();
    }

    /**
     * Checks if the view is currently attached.
     *
     * @return true if attached.
     */
    boolean isAttached() {
        return attached;
    }

    void snapToEdge() {
        touchHandler.snapToEdge();
    }

    /**
     * Restores the saved position, or a preset one when none has been saved.
     */
    void restorePosition() {
        float percentX = PrefUtil.prefs(FloatWindow.class.getName()).getFloat("pctX", -1);
        float percentY = PrefUtil.prefs(FloatWindow.class.getName()).getFloat("pctY", -1);
        // savePosition writes both keys together, and with the -1 defaults both read -1 when
        // nothing is stored.
        int x = (int) (screenWidth * percentX);
        int y = (int) (screenHeight * percentY);
        if (percentX == -1 && percentY == -1) {
            // Preset codes: 0 is the left edge centered vertically, 1 bottom centered, 2 the right
            // edge centered, 3 top centered, and any other value sits near the top-left at one
            // seventh of the free width or height. Code 2 with a 1000x1200 screen and size 100
            // gives (900, 550). Some presets shift by the navigation bar height depending on
            // orientation.
            switch (DockPresets.config.position) {
                case 0:
                    if (SdkHolder.getInstance().getConfig().isLandscape()) {
                        y = (screenHeight - getViewSize()) / 2;
                    } else {
                        y = (screenHeight - getViewSize()) / 2 + DeviceUtils.getNavBarHeight();
                    }
                    x = 0;
                    break;
                case 1:
                    x = (screenWidth - getViewSize()) / 2;
                    y = screenHeight - getViewSize();
                    break;
                case 2:
                    x = screenWidth - getViewSize();
                    y = (screenHeight - getViewSize()) / 2;
                    break;
                case 3:
                    x = (screenWidth - getViewSize()) / 2;
                    if (SdkHolder.getInstance().getConfig().isLandscape()) {
                        x += DeviceUtils.getNavBarHeight();
                    }
                    y = 0;
                    break;
                default:
                    if (SdkHolder.getInstance().getConfig().isLandscape()) {
                        y = (screenHeight - getViewSize()) / 7;
                        y += ResUtils.dipToPx(6.0F);
                        x = 0;
                    } else {
                        x = (screenWidth - getViewSize()) / 7;
                        y = 0;
                    }
                    break;
            }
            updateLayoutPosition(x, y);
        } else {
            updateLayoutPosition(x, y);
        }
    }

}
