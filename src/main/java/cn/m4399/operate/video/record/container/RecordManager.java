/*
 * Process-wide coordinator for screen recording. It keeps the recording state and drives
 * RecordService through intents whose "RecordService.KEY_ACTION" extra selects 1 set up, 2 start,
 * 3 stop or 4 release. It also posts delayed work on the main looper. startSuspension registers an
 * ActivityWatcher and shows the permission guide, finishRecording stops the recorder and then
 * trims or thumbnails the file, and the interrupt and stop methods tear the session down.
 * RecordService, its callbacks and ActivityWatcher read and write the state field directly.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.StatHelper;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.v7.share.VideoCache;
import cn.m4399.operate.v7.share.VideoShareDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.video.record.sus.SuspensionController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: Use to manage all methods about video record
 */
public class RecordManager {
    private static final RecordManager instance = new RecordManager();

    /**
     * Every delayed runnable from this class, SaveTask included, runs on the main thread through
     * this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final VideoCache cache = new VideoCache();
    /**
     * The ActivityWatcher registered by startSuspension. It is null when none is registered, which
     * keeps registration to one at a time.
     */
    private ActivityLifecycleAdapter suspensionWatcher;

    // -1 idle, 2 stopped, 3 prepared, 4 recording, 5 saving, 6 reset
    int state = -1;
    /**
     * Set per session by startSuspension. It decides whether the library load runs before
     * recording and whether stopRecordService acts.
     */
    boolean needsTranscode;

    private RecordManager() {
    }

    /**
     * Used to get the singleton object.
     *
     * @return singleton object
     */
    public static RecordManager getInstance() {
        return instance;
    }

    /**
     * Waits 10 ms, then shows the suspension view and sends action 2, which checks storage before
     * the recorder starts.
     */
    final void startRecordService(final Activity activity) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                SuspensionController.getInstance().show(needsTranscode);

                Intent intent = new Intent(activity, RecordService.class);
                intent.putExtra("RecordService.KEY_ACTION", 2);
                RecordService.startServiceCompat(activity, intent);
            }
        }, 10);
    }

    /**
     * Sends action 4 only when needsTranscode is set; otherwise the service keeps running.
     */
    final void stopRecordService(Activity activity) {
        if (!needsTranscode) {
            return;
        }

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 4);
        RecordService.startServiceCompat(activity, intent);
    }

    /**
     * State 5 is set before action 3 stops the recorder; the file is inspected 100 ms later.
     */
    public void finishRecording(final Activity activity, final String path) {
        state = 5;

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 3);
        RecordService.startServiceCompat(activity, intent);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                long durationUs;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String duration = retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // METADATA_KEY_DURATION reports milliseconds; a missing or unparsable value
                    // falls to 0.
                    durationUs = Long.parseLong(duration);
                } catch (Exception e) {
                    e.printStackTrace();
                    durationUs = 0;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A zero duration ends the work here, so no statistics, clip or thumbnail are
                // produced.
                if (durationUs <= 0) {
                    return;
                }

                JSONObject data = new JSONObject();
                try {
                    data.put("duration", String.valueOf(durationUs));
                    StatHelper.report(74, String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Example: with a scaled limit of 60000, a 90000 file schedules a clip that starts
                // at 30000 and keeps the last 60000, while a 45000 file is kept whole and
                // thumbnailed with flag 0.
                long saveDurationUs = RecordSettings.getDuration() * 1000L;
                if (durationUs > saveDurationUs) {
                    scheduleSegmentSave(path, durationUs - saveDurationUs, saveDurationUs);
                } else {
                    cache.generateThumbnail(path, 0);
                }

                // The same JSON object is reused, so this put replaces the duration sent under 74
                // with the kept length.
                try {
                    data.put("duration", durationUs > saveDurationUs ? String.valueOf(saveDurationUs) :
                            String.valueOf(durationUs));
                    StatHelper.report(75, String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    private void scheduleSegmentSave(String path, long offsetUs, long durationUs) {
        // The destination path is allocated now; the clip itself starts 1000 ms later.
        final String savePath = cache.newVideoPath();
        postDelayed(new SaveTask(this, path, offsetUs, durationUs, savePath), 1000);
    }

    public void markFinished(String path) {
        cache.generateThumbnail(path, 1);
    }

    public void loadRecordInfo(Activity activity, String path, ResultCallback<Void> callback) {
        VideoShareDialog.showShareDialog(activity, path, callback);
    }

    /**
     * Shows the suspension view, then sends action 1 and action 2 with the same intent. Unlike
     * startWithPermission, this action 1 carries no permission extras.
     */
    public void prepareRecording(final Activity activity) {
        SuspensionController.getInstance().show(true);

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 1);
        RecordService.startServiceCompat(activity, intent);
        intent.putExtra("RecordService.KEY_ACTION", 2);
        RecordService.startServiceCompat(activity, intent);
    }

    /**
     * Starting is allowed only when the top activity is the one returned by the fab controller and
     * the state is idle (-1) or reset (6); each refusal shows its own toast.
     */
    public boolean canStartRecording() {
        if (SdkProvider.getInstance().getTopActivity() !=
                SdkProvider.getInstance().getFabController().getActivity()) {
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_record_msg_current_not_support"));
            return false;
        }

        if (state != -1 && state != 6) {
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_record_msg_already_started"));
            return false;
        }

        return true;
    }

    public synchronized int getState() {
        return state;
    }

    public void resetState() {
        state = 6;
    }

    public boolean isSupported() {
        return DeviceUtils.sdkInt >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Only a running recording (state 4) is saved or stopped and announced by toast, but the
     * suspension view is hidden in every state. With transcoding, the file is finished first and
     * action 4 follows 200 ms later, after action 3.
     */
    public void interruptRecording(final Activity activity) {
        if (state == 4) {
            if (needsTranscode) {
                finishRecording(activity, cache.prepareVideoPath(false));
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRecordService(activity);
                    }
                }, 200);
            } else {
                stopSuspensionService(activity, false);
            }
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_record_suspension_interrupt_save"));
        }

        SuspensionController.getInstance().hide();
    }

    public void uploadPendingRecords(final Activity activity) {
        new StorageSpaceChecker().checkStorage(activity, cache.getDirectory(), new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    RecordMenu.showRecordMenu(activity);
                }
            }
        });
    }

    /**
     * When keepRecord is true, the prepared video file is deleted first, in any state. The watcher
     * is unregistered and the service stopped only in state 4. Stopping the service runs its
     * onDestroy, which saves a thumbnail and sets state 2 unless the state is 6.
     */
    public void stopSuspensionService(Activity activity, boolean keepRecord) {
        if (keepRecord) {
            FileUtils.delete(cache.prepareVideoPath(false));
        }

        if (state != 4) {
            return;
        }

        if (suspensionWatcher != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(suspensionWatcher);
            suspensionWatcher = null;
        }
        activity.stopService(new Intent(activity, RecordService.class));
    }

    /**
     * Needs API 21 or higher. It proceeds only from state 2 or 5, so from idle (-1) or reset (6)
     * nothing happens unless forceRestart first sets state 2.
     */
    public void startSuspension(Activity activity, boolean needsTranscode, boolean forceRestart) {
        if (!isSupported()) {
            return;
        }

        if (forceRestart) {
            this.state = 2;
        }
        if (state == 2 || state == 5) {
            this.needsTranscode = needsTranscode;

            new PermissionGuide().showPermissionDialog(activity);

            if (suspensionWatcher == null) {
                registerWatcher(activity);
            }
        }
    }

    private void registerWatcher(Activity activity) {
        suspensionWatcher = new ActivityWatcher(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(suspensionWatcher);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
