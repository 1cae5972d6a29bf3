/*
 * A started service that owns the screen recorder, its media projection and a single-thread
 * scheduler for periodic storage checks. Callers send intents whose action extra picks a step.
 * Action 1 builds the projection and recorder and moves the state to 3. Action 2 checks storage
 * and hands off to RecordStartCallback, action 3 stops the recorder but keeps it, and action 4
 * releases everything and stops the service. onDestroy cleans up whatever is still held, saves a
 * thumbnail and, when storage ran out, reports what was saved in a dialog.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.video.record.sus.SuspensionController;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class RecordService extends Service {
    /**
     * Static, so onDestroy cancels the id chosen by the most recent showNotification.
     */
    private static int notificationId;

    private NotificationManager notificationManager;
    private MediaProjection projection;
    /**
     * Package-visible so that RecordStartCallback can start the MediaRecorder it wraps. It is null
     * before action 1 succeeds and after release.
     */
    ScreenRecorder recorder;
    /**
     * Created on every action 1, even when setup fails; RecordStartCallback schedules storage
     * checks on it.
     */
    ScheduledThreadPoolExecutor scheduler;
    /**
     * True after action 3 has stopped the MediaRecorder. Action 4 then releases the parts directly
     * instead of calling ScreenRecorder.stop.
     */
    boolean recorderStopped;
    /**
     * Set by StopOnFailureCallback before stopSelf, so that onDestroy shows the storage dialog.
     */
    boolean storageInsufficient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final RecordManager getManager() {
        return RecordManager.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes to the default handling without running any action.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        // A missing extra gives -1, which matches no branch.
        int action = intent.getIntExtra("RecordService.KEY_ACTION", -1);
        if (action == 1) {
            // Set up projection and recorder
            boolean started = startRecording(intent);
            scheduler = new ScheduledThreadPoolExecutor(1);
            if (started) {
                getManager().state = 3;
            }
        } else if (action == 2) {
            // Check storage, then start recording
            final StorageSpaceChecker checker = new StorageSpaceChecker();
            // The storage check runs against the current top activity, and RecordStartCallback
            // receives the result and starts the recorder.
            checker.checkStorage(SdkProvider.getInstance().getTopActivity(),
                    getManager().cache.getDirectory(), new RecordStartCallback(this, checker));
        } else if (action == 3) {
            // Stop recording, keep resources until released
            try {
                // The surface is detached before the stop. If anything throws, recorderStopped
                // stays false, so action 4 falls back to a full ScreenRecorder.stop.
                recorder.virtualDisplay.setSurface(null);
                recorder.recorder.stop();
                recorderStopped = true;
                scheduler.shutdownNow();
            } catch (Exception e) {
                recorderStopped = false;
                e.printStackTrace();
            }
        } else if (action == 4) {
            // Release everything and stop the service
            if (recorder != null) {
                if (recorderStopped) {
                    recorder.virtualDisplay.release();
                    recorder.recorder.release();
                } else {
                    recorder.stop();
                }
                recorder = null;
                projection.stop();
                projection = null;
                scheduler.shutdownNow();
            }
            // stopSelf runs even when no recorder was held.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A recorder still held here was not released by action 4, for example when
        // stopSuspensionService or a failed storage check ended the session.
        if (recorder != null) {
            final String outputFile = recorder.outputFile;
            recorder.stop();
            recorder = null;
            projection.stop();
            projection = null;
            scheduler.shutdownNow();
            if (FileUtils.exists(outputFile)) {
                getManager().cache.generateThumbnail(outputFile, 0);
            }

            if (storageInsufficient) {
                // The 400 ms delay runs on the main handler after destruction, so the dialog
                // attaches to whichever activity is then on top.
                getManager().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SuspensionController.getInstance().hide();
                        // The shown duration is 0 when the cache has no entry for this file;
                        // otherwise the latest entry's duration is used.
                        long savedDuration = getManager().cache.getByKey(outputFile) == null ? 0
                                : getManager().cache.getLatest().getDuration();
                        String formattedDuration = getManager().cache.formatDuration(savedDuration);
                        String formattedDurationHTML = "<font color='#27c089'>" + formattedDuration + "</font>";
                        showStorageDialog(SdkProvider.getInstance().getTopActivity(),
                                getString(ResUtils.getStringId("m4399_record_insufficient_storage_space_content"),
                                        formattedDurationHTML));
                    }
                }, 400);
            }
        }

        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            notificationManager = null;
        }
        // Reset (6) survives destruction, so canStartRecording still allows a new start; any other
        // state becomes stopped (2).
        if (getManager().state != 6) {
            getManager().state = 2;
        }
    }

    /**
     * Shows the foreground notification before the projection is obtained. On failure the
     * projection is stopped only if no recorder was built, and the service stops itself.
     */
    private boolean startRecording(Intent intent) {
        showNotification();

        MediaProjection mediaProjection = obtainProjection(intent);
        if (mediaProjection == null) {
            return false;
        }
        try {
            recorder = new ScreenRecorder(getApplicationContext())
                    .setOutputFile(getManager().cache.prepareVideoPath(true))
                    .start(mediaProjection);
            recorder.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    ActivityUtils.showToastRes(ResUtils.getStringId("m4399_record_msg_error_recording"));
                    LoggerFactory.logger.log(ResUtils.getFormattedString(
                            ResUtils.getStringId("m4399_record_msg_cap_error_recording"), what, extra));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (recorder == null) {
                projection.stop();
                projection = null;
            }
            stopSelf();
            return false;
        }

        return true;
    }

    /**
     * A projection already held is reused; otherwise it is built from the result code and data
     * that startWithPermission placed in the intent.
     */
    private MediaProjection obtainProjection(Intent intent) {
        if (projection != null) {
            return projection;
        }

        Intent resultData = intent.getParcelableExtra("RecordService.KEY_PERMISSION_DATA");
        int resultCode = intent.getIntExtra("RecordService.KEY_PERMISSION_CODE", -1);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return projection = manager.getMediaProjection(resultCode, resultData);
    }

    /**
     * Runs once per service lifetime. nextInt(8999) gives 0..8998, so the id lies in 4399..13397
     * and doubles as the channel id. Below API 26 the notification is built without a channel.
     */
    private void showNotification() {
        if (notificationManager != null) {
            return;
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence label = getString(ResUtils.getStringId("m4399_record_ntf_title_fallback"));
        try {
            // The application label replaces the fallback title when available; any failure keeps
            // the fallback.
            label = getPackageManager().getApplicationLabel(getApplicationInfo());
        } catch (Throwable e) {
        }
        notificationId = new Random().nextInt(8999) + 4399;
        String channelId = String.valueOf(notificationId);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(ResUtils.getDrawableId("m4399_ope_share_gamebox_icon"))
                    .setContentTitle(label)
                    .setContentText(getString(ResUtils.getStringId("m4399_record_ntf_content"))).build();
            // On API 26 and above, a channel named after the label is created with the
            // notification id as its id.
            NotificationChannel channel = new NotificationChannel(channelId, label, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        } else {
            notification = new Notification.Builder(this)
                    .setSmallIcon(ResUtils.getDrawableId("m4399_ope_share_gamebox_icon"))
                    .setContentTitle(label)
                    .setContentText(getString(ResUtils.getStringId("m4399_record_ntf_content"))).build();
        }
        // startServiceCompat uses startForegroundService on API 29 and above, and the platform
        // expects such a service to call startForeground.
        startForeground(notificationId, notification);
    }

    /**
     * Packs the screen-capture consent from PermissionFragment with action 1, so obtainProjection
     * can build the projection.
     */
    static void startWithPermission(Activity activity, int resultCode, Intent resultData) {
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_PERMISSION_CODE", resultCode);
        intent.putExtra("RecordService.KEY_PERMISSION_DATA", resultData);
        intent.putExtra("RecordService.KEY_ACTION", 1);
        startServiceCompat(activity, intent);
    }

    /**
     * The dialog can be closed only by its button or its close icon; the content is HTML so the
     * duration shows in colour.
     */
    private void showStorageDialog(Activity activity, final String content) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .setMessage(ResUtils.getLayoutId("m4399_ope_insufficient_storage_space_dialog"))
                .setCancelable(false)
                .setNegativeButton(ResUtils.getStringId("m4399_record_insufficient_storage_space_positive_continue"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        new BaseDialog(activity, builder) {

            @Override
            protected void initData() {
                setText(ResUtils.getIdRes("m4399_record_id_check_content"), Html.fromHtml(content));
                setTextRes(ResUtils.getIdRes("m4399_record_id_check_tip"), ResUtils.getStringId(
                        "m4399_record_insufficient_storage_space_tip"));
                setClickListener(ResUtils.getIdRes("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }.show();
    }

    static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * FAILURE when the directory from cache.getDirectory() lacks enough space, SUCCESS otherwise.
     */
    final void checkRecordStatus(StorageSpaceChecker checker, ResultCallback<Void> callback) {
        if (!checker.hasEnoughSpace(getManager().cache.getDirectory())) {
            callback.onResult(Result.FAILURE);
        } else {
            callback.onResult(Result.SUCCESS);
        }
    }
}
