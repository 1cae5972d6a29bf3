/*
 * Watches every activity's lifecycle on behalf of RecordManager and reacts to its state field.
 * Pausing any activity ends a save in progress or interrupts a running recording. Resuming the
 * host activity in the prepared state starts recording, first loading the transcoding library when
 * needsTranscode is set.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;

import cn.m4399.operate.FfmpegLoader;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.video.record.sus.SuspensionController;

class ActivityWatcher extends ActivityLifecycleAdapter {
    final RecordManager manager;
    final Activity hostActivity;
    /**
     * Set while a library load is pending, so repeated resumes start only one load;
     * DynamicLoadCallback clears it.
     */
    boolean converting;

    ActivityWatcher(RecordManager manager, Activity activity) {
        this.manager = manager;
        hostActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (manager.state == 5) {
            manager.stopRecordService(activity);
            SuspensionController.getInstance().hide();
        }

        if (manager.state == 4) {
            manager.interruptRecording(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (manager.state != 3 ||
                !activity.equals(hostActivity)) {
            return;
        }

        if (manager.needsTranscode) {
            if (!converting) {
                converting = true;
                new FfmpegLoader(hostActivity, new DynamicLoadCallback(this)).load();
            }
        } else {
            manager.startRecordService(hostActivity);
        }
    }
}
