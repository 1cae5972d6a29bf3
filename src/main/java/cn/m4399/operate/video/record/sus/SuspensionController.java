/*
 * Keeps one process-wide floating label over the top activity. show adds it through that
 * activity's window manager and remembers both the activity and the view, hide removes it through
 * the same activity, and isShowing tests whether a view is held. All three methods lock the
 * singleton, so a second show while the label is up adds nothing.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.video.record.container.RecordManager;

/**
 * The small window shown over the game while recording; a tap on it ends the recording and saves it,
 * whether needsTranscode (RecordManager's: the clip entry) is set or not (the Record entry).
 */
public class SuspensionController {
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final SuspensionController instance = new SuspensionController();
    /**
     * The activity whose window manager added view, because hide must remove the view through that
     * same manager.
     */
    private Activity host;
    private View view;

    public static SuspensionController getInstance() {
        return instance;
    }

    public synchronized void show(boolean needsTranscode) {
        final Activity activity = SdkProvider.getInstance().getTopActivity();
        // If a label is already up, or the top activity fails Checks.isActivityAlive, nothing is
        // added.
        if (isShowing() || !Checks.isActivityAlive(activity)) {
            return;
        }
        TextView label = new TextView(activity);
        label.setText(ResUtils.getStringId("m4399_video_sus_recording"));
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured activity is the one that was on top when the label was shown, not
                // whatever is on top at the time of the tap.
                RecordManager.getInstance().interruptRecording(activity);
            }
        });
        // TYPE_APPLICATION binds the window to the activity's token, and FLAG_NOT_FOCUSABLE leaves
        // key input with the game underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.graphics.PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        activity.getWindowManager().addView(label, params);
        host = activity;
        view = label;
    }

    public synchronized void hide() {
        if (view != null) {
            // A failed removal, for example after the activity's window has gone, is only printed.
            // The fields are cleared anyway, so a later show can add a new label.
            try {
                host.getWindowManager().removeView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
            view = null;
            host = null;
        }
    }

    public synchronized boolean isShowing() {
        return view != null;
    }
}
