/*
 * Binds one floating ball window to one host activity. The constructor builds the window from
 * resource size, colour and label, restores the saved position, and registers a layout watcher for
 * the activity's lifecycle. The shown flag records whether the ball should be visible: onStopped
 * removes the window, and onStarted adds it back only while shown is still set. Clicks go to the
 * refresh listener and long presses to the fab controller. destroy, reached through onDestroyed,
 * cancels the pending refresh, unregisters the watcher and removes the window.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.ResUtils;

/**
 * Owns the ball's window on one host activity, its tips and its red dot.
 */
class FloatingButton implements FloatWindow.FloatWindowListener, LayoutWatcher.ActivityListener {
    /**
     * Static, so only the first show in the whole process consults the hide-at-start setting.
     */
    private static boolean startChecked;
    private final Activity activity;
    private final FloatWindow window;
    private final LayoutWatcher watcher;
    /**
     * Bound to the main looper, so the delayed refresh runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FabFactory.FabRefreshListener listener;
    private PopupWindow tip;
    private boolean shown;
    private boolean dragging;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            SdkProvider.getInstance().getFabController().refreshIfNeeded(false);
        }
    };

    FloatingButton(FabFactory.FabLauncher launcher) {
        activity = launcher.activity;
        // Records the latest launcher, whose position picks the preset dock when none was saved.
        DockPresets.config = launcher;
        window = new FloatWindow(activity, new ViewOptions(
                ResUtils.getDimenPixelSize(ResUtils.getDimenId("m4399_ope_fab_size")),
                ResUtils.getColor(ResUtils.getColorId("m4399_ope_fab_color")),
                ResUtils.getString(ResUtils.getStringId("m4399_ope_fab_label"))));
        window.setListener(this);
        window.restorePosition();
        watcher = new LayoutWatcher(activity);
        watcher.register(this);
    }

    void attach(FabFactory.FabRefreshListener listener) {
        this.listener = listener;
    }

    int getHostHash() {
        // Identifies the host by its activity's hash code.
        return activity.hashCode();
    }

    /**
     * The first ball of a process stays hidden when the hide dialog's start-game choice is saved.
     */
    void show() {
        if (!startChecked) {
            startChecked = true;
            // When hidden at start, the controller hides the ball and restore is skipped, so the
            // window is never added; later show calls go straight to restore.
            if (HideFabDialog.isHideAtStart()) {
                SdkProvider.getInstance().getFabController().hideFab(FabManager.FabHideReason.CENTER_SET_HIDE);
                return;
            }
        }
        restore();
    }

    void restore() {
        shown = true;
        window.addToWindow();
    }

    void refresh() {
        restore();
    }

    void hide(boolean byUser) {
        shown = false;
        // The tip is dismissed first so it does not stay on screen without its ball.
        dismissTip();
        window.removeFromWindow(true);
    }

    void destroy() {
        handler.removeCallbacks(refreshTask);
        watcher.unregister();
        // hide clears shown and the tip before the final removal of the window.
        hide(false);
        window.removeFromWindow(false);
    }

    boolean isShowing() {
        return window.isAttached();
    }

    boolean isDocked() {
        // Docked means attached and not currently being dragged.
        return window.isAttached() && !dragging;
    }

    /**
     * Out in full, not yet tucked half off-screen at its edge.
     */
    boolean isExpanded() {
        return window.isAttached() && !window.isInteractive();
    }

    /**
     * Sends the ball to its edge, where it tucks itself away.
     */
    void collapse(boolean animate) {
        if (window.isAttached()) {
            window.snapToEdge();
        }
    }

    private void dismissTip() {
        if (tip != null) {
            tip.dismiss();
            tip = null;
        }
    }

    /**
     * Moves the ball back to its preset dock when toPreset, else to its saved place.
     */
    void updateLayout(boolean toPreset, boolean animate) {
        if (toPreset) {
            // Saving with true and then restoring reads the preset dock back in; the animate
            // argument is ignored.
            window.savePosition(true);
        }
        window.restorePosition();
        window.snapToEdge();
    }

    void resetPosition() {
        updateLayout(true, false);
    }

    void dispatchTouch(MotionEvent event) {
        if (window.isAttached()) {
            window.onTouchEvent(event);
        }
    }

    void setRedDotVisible(boolean visible) {
        window.setRedDot(visible);
    }

    void updateInfo(boolean hidden, String text, String picUrl) {
        if (!TextUtils.isEmpty(text)) {
            window.setContentDescription(text);
        }
    }

    void scheduleRefresh() {
        // Each call cancels the pending refresh and reschedules it, so a burst of calls gives one
        // refresh 3000 ms after the last one.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 3000);
    }

    void onUserCenterShown() {
        dismissTip();
    }

    void showNotice(FabFactory.FabConfig config) {
        showTip(config, null);
    }

    /**
     * A bubble beside the ball: its kind, title and content, and a link that runs the action.
     */
    void showTip(FabFactory.FabConfig config, final FabFactory.FabActionListener action) {
        // No tip while the ball is meant to be hidden.
        if (!shown) {
            return;
        }
        // Only one tip at a time; an older one is dismissed first.
        dismissTip();
        View content = LayoutInflater.from(activity).inflate(ResUtils.getLayoutId("m4399_ope_fab_tip"), null);
        setText(content, "m4399_ope_id_fab_tip_type", config.reportType);
        setText(content, "m4399_ope_id_fab_tip_title", config.title);
        setText(content, "m4399_ope_id_fab_tip_content", config.content);
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(config.cancelable);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        View link = content.findViewById(ResUtils.getIdRes("m4399_ope_id_fab_tip_link"));
        link.setVisibility(config.showLink ? View.VISIBLE : View.GONE);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (action != null) {
                    action.onAction();
                }
            }
        });
        int size = window.getViewSize();
        // Picks a side by which half of the screen the ball is on. Example: width 1080, ball x 900
        // gives right, so the tip is placed from the end edge at offset 1080-900=180. Ball x 100
        // gives left, with offset 100+size, just past the ball. A negative x or y is clamped to 0.
        boolean right = window.getScreenX() > window.getScreenWidth() / 2;
        try {
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | (right ? Gravity.END : Gravity.START),
                    right ? window.getScreenWidth() - window.getScreenX() : Math.max(window.getScreenX(), 0) + size,
                    Math.max(window.getScreenY(), 0));
            // Recorded only when showing succeeded; a failure is only logged, and tip stays null.
            tip = popup;
        } catch (Exception e) {
            FabManager.LOG.d("show tip failed {0}", e.getMessage());
        }
    }

    private static void setText(View root, String id, String text) {
        TextView view = root.findViewById(ResUtils.getIdRes(id));
        view.setText(text);
        // Empty text hides that field.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * A long press asks to hide the ball: it hides, then the hide dialog guides the choice.
     */
    @Override
    public void onLongPress() {
        // Hides the ball first, then the dialog offers the hide choices.
        SdkProvider.getInstance().getFabController().hideFab(FabManager.FabHideReason.ASSIST_HIDE_DIALOG);
        HideFabDialog.checkAndShow(activity);
    }

    @Override
    public void onDragStateChanged(Context context, boolean dragging) {
        this.dragging = dragging;
        if (dragging) {
            // A drag dismisses any tip, since the tip would no longer sit beside the ball.
            dismissTip();
        }
    }

    @Override
    public void onSnapFinished() {
        // Once the ball has settled at an edge, that spot is saved as the user's position (false),
        // not as the preset.
        window.savePosition(false);
    }

    @Override
    public void onMove(int x, int y) {
    }

    @Override
    public void onScrollEnd() {
    }

    @Override
    public void onSizeChanged(int width, int height) {
        window.onSizeChanged(width, height);
    }

    @Override
    public void onStopped(Activity activity) {
        // Removes the window but leaves shown set, so onStarted can put the ball back.
        window.removeFromWindow(true);
    }

    @Override
    public void onStarted(Activity activity) {
        if (shown) {
            window.addToWindow();
        }
    }

    @Override
    public void onVisibilityChanged(boolean shouldShow, boolean fromStopped) {
    }

    @Override
    public void onDestroyed(Activity activity) {
        // The host is gone, so everything tied to it is torn down.
        destroy();
    }
}
