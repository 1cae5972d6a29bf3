/*
 * Listens to every activity of the application but reacts only to the one given to register, and
 * only between start and stop. Both must hold: start alone attaches nothing, and register alone
 * leaves the callbacks attached but idle.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * Keeps a page's video in step with its activity while started: paused when the activity pauses,
 * its inline state recovered (RECOVER_VIDEO_ACTION) when it resumes.
 */
public class VideoHelper {
    private final Application application;
    private final AlWebView webView;
    private Activity activity;
    private boolean running;

    /**
     * The same instance is added in register and removed in unregister, so the removal finds the
     * object that was added.
     */
    private final ActivityLifecycleAdapter callbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityPaused(Activity paused) {
            // Every activity of the application reports here, so the identity check keeps other
            // screens from pausing the page's video.
            if (running && paused == activity) {
                webView.evaluateJs("{document.getElementById('thread_video').pause();}", null);
            }
        }

        @Override
        public void onActivityResumed(Activity resumed) {
            // Only the registered activity coming back sends the broadcast; resumes of other
            // activities are ignored.
            if (running && resumed == activity) {
                application.sendBroadcast(new Intent(UserCenterDialog.RECOVER_VIDEO_ACTION));
            }
        }
    };

    public VideoHelper(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void register(Activity activity) {
        this.activity = activity;
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * The callbacks are detached before the activity is cleared.
     */
    public void unregister(Activity activity) {
        application.unregisterActivityLifecycleCallbacks(callbacks);
        this.activity = null;
    }
}
