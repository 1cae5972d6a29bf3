/*
 * Reports size changes of one activity's content view and that activity's lifecycle events to a
 * single ActivityListener. register hooks into both the content view's layout changes and the
 * application's lifecycle callbacks. Lifecycle events from other activities are ignored, except a
 * resume that follows a stop of the watched activity, which signals that the fab should show
 * again. Destroying the watched activity notifies the listener and then unregisters everything.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.DeviceUtils;

class LayoutWatcher implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {
    private final Activity activity;
    private final View contentView;
    private boolean registered;
    /**
     * Set when the watched activity stops, and consumed by the first resume of a different
     * activity.
     */
    private boolean pendingResume;
    private ActivityListener listener;

    /**
     * Layout events arriving before register find listener null and are dropped.
     */
    LayoutWatcher(Activity activity) {
        this.activity = activity;
        this.contentView = this.activity.findViewById(android.R.id.content);
        contentView.addOnLayoutChangeListener(this);
    }

    /**
     * Does nothing unless registered, and clears the listener so late callbacks are ignored.
     */
    void unregister() {
        if (registered) {
            registered = false;
            listener = null;
            contentView.removeOnLayoutChangeListener(this);
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    /**
     * A second call while registered keeps the first listener.
     */
    void register(ActivityListener listener) {
        if (registered) {
            return;
        }

        this.listener = listener;
        registered = true;
        contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // onDestroyed is the last callback the listener receives, because unregister runs right
        // after it.
        if (listener != null && activity == this.activity) {
            listener.onDestroyed(activity);

            unregister();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Fires at most once per stop, because the flag is cleared before notifying.
        if (pendingResume && listener != null && activity != this.activity) {
            pendingResume = false;
            listener.onVisibilityChanged(true, true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (listener != null && activity == this.activity) {
            listener.onStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (listener != null && activity == this.activity) {
            // The visibility change is sent before onStopped, and the flag is set so a later
            // resume of another activity can reverse it.
            listener.onVisibilityChanged(false, true);
            pendingResume = true;
            listener.onStopped(activity);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Size changes are not reported while the activity is finishing.
        if (listener != null && !activity.isFinishing()) {
            // Given left 0, top 50, right 1080 and bottom 2000, display mode 0 reports 1080 by
            // 1950; any other mode reports the raw right and bottom, 1080 by 2000.
            if (DeviceUtils.getDisplayMode() == 0) {
                listener.onSizeChanged(right - left, bottom - top);
            } else {
                listener.onSizeChanged(right, bottom);
            }
        }
    }

    interface LayoutListener {
        void onSizeChanged(int width, int height);
    }

    interface ActivityListener extends LayoutListener {
        void onStopped(Activity activity);

        void onStarted(Activity activity);

        void onVisibilityChanged(boolean shouldShow, boolean fromStopped);

        void onDestroyed(Activity activity);
    }
}
