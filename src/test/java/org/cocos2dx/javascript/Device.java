package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What the phone does for the launcher that Robolectric leaves out: its activities stack (an opaque one
 * stops the one below, which comes back when the top one finishes), it runs the services the
 * program starts and stops, the user grants the screen-capture consent and has allowed the
 * microphone and the storage, and it has an H.264 encoder whose recorder writes a video as long as it ran.
 */
final class Device {
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    static void prepare() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel42;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setColorFormats(new int[] {0x7F000789})
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920)).build()).build());
    }

    /** The activity comes up over the one showing, which pauses, and stops when the new one is opaque. */
    static void open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> under = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (under != null) under.pause();
        activities.add(Robolectric.buildActivity(type, intent).setup());
        if (under != null && opaque(activities.get(activities.size() - 1).get())) under.stop();
    }

    /** A finished activity goes away; the one below it comes back when it was on top (started again if it was stopped). */
    static void closeFinished() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> activity = activities.get(i);
            if (!activity.get().isFinishing()) continue;
            boolean top = i == activities.size() - 1;
            activities.remove(i);
            if (top) activity.pause();
            if (top && !activities.isEmpty()) {
                if (opaque(activity.get())) activities.get(activities.size() - 1).restart();
                activities.get(activities.size() - 1).resume();
            }
            activity.stop().destroy();
        }
    }

    private static boolean opaque(Activity activity) {
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        boolean translucent = theme.getBoolean(0, false);
        theme.recycle();
        return !translucent;
    }

    /** Another app's activity: the extras handed to it, with the size of each file a content address names. */
    static void printExtras(Intent started) {
        if (started.getExtras() == null || RuntimeEnvironment.getApplication().getPackageName().equals(
                started.getComponent() == null ? started.getPackage() : started.getComponent().getPackageName())) return;
        for (String key : started.getExtras().keySet()) {
            Object value = started.getExtras().get(key);
            String size = "";
            if (String.valueOf(value).startsWith("content:")) {
                try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse((String) value))) {
                    size = " (" + in.readAllBytes().length + " bytes)";
                } catch (Exception e) {
                    size = " (" + e + ")";
                }
            }
            System.out.println("  " + key + " = " + value + size);
        }
    }

    /** The screen-capture consent: the user starts the capture, and the asking activity hears it. */
    static boolean answers(Intent started) {
        Context app = RuntimeEnvironment.getApplication();
        Intent consent = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        if (activities.isEmpty() || !consent.getComponent().equals(started.getComponent())) return false;
        Activity asking = activities.get(activities.size() - 1).get();
        Binder projection = new Binder();
        projection.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class), IMediaProjection.class.getName());
        System.out.println("the user starts the screen capture");
        Shadows.shadowOf(asking).receiveResult(Shadows.shadowOf(asking).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection));
        return true;
    }

    /** Each started service runs its command; a stopped one (or one that stopped itself) ends. */
    static void runServices() throws ClassNotFoundException {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 0);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (Shadows.shadowOf(service.get()).isStoppedBySelf()) {
                it.remove();
                service.destroy();
            }
        }
    }

    /** The phone's recorder: on stop, its file holds a video as long as it ran, with a first frame. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(SystemClock.uptimeMillis() - started));
            ShadowMediaMetadataRetriever.addFrame(getOutputPath(), 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
    }
}
