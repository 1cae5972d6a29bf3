/*
 * Drives the screen-recording feature under Robolectric: each test starts the game with the SDK
 * against a local server and a logged-in user, then works the record menu, the settings dialog,
 * the RecordManager instance, its video cache, the share dialog or the ffmpeg check flow, and
 * checks dialogs, toasts, files and started intents. FabTest.run drains the main looper, and await
 * polls for work that finishes asynchronously. str turns a string resource name into its displayed
 * text, find locates a TextView with exactly that text, and tap clicks the nearest clickable view
 * around it in the topmost window.
 */
package cn.m4399.operate.video.record.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.app.Dialog;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.view.WindowManagerGlobal;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import local.server.LocalServer;
import local.server.VideoEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.time.Duration;

import cn.m4399.operate.GameBoxTest;
import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.ffmpeg.CheckFlow;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.v7.share.VideoCache;
import cn.m4399.operate.v7.share.VideoRecord;
import cn.m4399.operate.v7.share.VideoShareDialog;
import cn.m4399.operate.video.record.sus.SuspensionController;
import cn.m4399.operate.extension.fab.FabTest;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Reassigned when a test logs in another user through FabTest.startAndLogin, so later steps in
     * that test act on the new activity.
     */
    private Activity game;
    /**
     * Tests read and write this instance's package-visible state and cache fields directly instead
     * of going through the menu.
     */
    private RecordManager manager;

    @Before
    public void setUp() throws Exception {
        game = startGame();
        manager = RecordManager.getInstance();
    }

    /** The game started with the SDK against the local server, and a user logged in as LoginKit does. */
    public static Activity startGame() throws Exception {
        // The video endpoints go onto a freshly started server before the SDK starts and the user
        // logs in, so they are in place for both steps.
        VideoEndpoints.install(LocalServer.start());
        Activity game = LoginKit.startSdk();
        LoginKit.login("recorder");
        return game;
    }

    @After
    public void tearDown() {
        // Each setUp logs in again, so logging out here gives every test its own login.
        LoginKit.logout();
    }

    @Test
    public void recordMenuShowsItsEntries() {
        // The device has room for videos: the entry's storage check passes.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        manager.uploadPendingRecords(game);
        // Duration.ZERO drains queued main-looper work without moving the clock, so the dialog
        // posted by the entry exists before getLatestDialog reads it.
        FabTest.run(Duration.ZERO);
        // First entry shows help; its button opens the menu.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str("m4399_record_menu_introduce_btn")).performClick();
        FabTest.run(Duration.ZERO);
        // The menu is whichever dialog the help button's click showed last; each check looks up an
        // entry by its resolved text, so it follows changes to the string resources.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertNotNull(find(menu.getWindow().getDecorView(), str("m4399_record_menu_record_title")));
        assertNotNull(find(menu.getWindow().getDecorView(), str("m4399_record_menu_my_video")));
        assertNotNull(find(menu.getWindow().getDecorView(), str("m4399_record_menu_set")));
    }

    /** The microphone switch a user turns off stays that user's: the next user to log in records with it on. */
    @Test
    public void microphoneSwitchIsEachUsersOwn() throws Exception {
        RecordSettings.showSettings(game);
        Dialog settings = ShadowDialog.getLatestDialog();
        // One click flips the switch for the logged-in user "recorder"; the assertion below reads
        // the stored value rather than the view.
        settings.findViewById(ResUtils.getId("m4399_record_id_micro_switch")).performClick();
        settings.dismiss();
        assertFalse(RecordSettings.isVoiceSwitchOn());

        // startAndLogin returns a new activity; the switch is read without opening the settings
        // again.
        game = FabTest.startAndLogin("speaker");
        assertTrue(RecordSettings.isVoiceSwitchOn());
    }

    @Test
    public void stateMachineStartRefuseInterrupt() {
        manager.startSuspension(game, false, true);
        // The first step leaves the manager in state 2 with a dialog showing, which is not
        // dismissed before the next step.
        assertEquals(2, manager.getState());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Writes state 4 directly, the value the full recording test reaches once its service
        // runs, which skips the permission page and the service.
        manager.state = 4;
        SuspensionController.getInstance().show(true);
        // In that state canStartRecording answers false and toasts the already-started text,
        // compared here as resolved from resources.
        assertFalse(manager.canStartRecording());
        assertEquals(str("m4399_record_msg_already_started"), ShadowToast.getTextOfLatestToast());

        // Interrupting toasts the save message and hides the suspension controller shown two steps
        // earlier.
        manager.interruptRecording(game);
        assertEquals(str("m4399_record_suspension_interrupt_save"), ShadowToast.getTextOfLatestToast());
        assertFalse(SuspensionController.getInstance().isShowing());
    }

    @Test
    public void savedVideoIsStoredWithItsThumbnailRecord() throws Exception {
        VideoCache cache = manager.cache;
        // prepareVideoPath(true) creates the file on disk, which the next line checks.
        String path = cache.prepareVideoPath(true);
        assertTrue(new File(path).exists());
        // The shadow retriever reports no duration for a path unless one is registered; 4000 ms is
        // what the saved record must carry.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // The cache may already hold records from earlier tests in this JVM, so the wait is for
        // exactly one more than this count.
        int before = cache.listAll().length;
        cache.generateThumbnail(path, 0);
        // generateThumbnail completes asynchronously, so the record count is polled rather than
        // read at once.
        await(() -> cache.listAll().length == before + 1);
        VideoRecord saved = cache.getLatest();
        assertEquals(path, saved.getMp4Path());
        assertEquals(4000, saved.getDuration());
        // Worked example: 4000 ms is 4 s, formatted as minutes and seconds "00:04".
        assertEquals("00:04", cache.formatDuration(saved.getDuration()));
        assertTrue(new File(cache.getDirectory()).isDirectory());
    }

    @Test
    public void publishToGameBoxRefusesVideosBelowTheLimit() throws Exception {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "6.7.0";
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        // The package is installed in the shadow package manager before the share dialog is built,
        // so the dialog sees it when it lists channels.
        shadowOf(game.getPackageManager()).installPackage(box);
        VideoCache cache = manager.cache;
        String path = cache.prepareVideoPath(true);
        // 3000 ms is registered; the expected toast below assumes VideoEndpoints.MIN_DURATION is
        // more than 3 s.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        int before = cache.listAll().length;
        cache.generateThumbnail(path, 0);
        await(() -> cache.listAll().length == before + 1);

        VideoShareDialog.showShareDialog(game, path, result -> { });
        Dialog publish = ShadowDialog.getLatestDialog();
        GridView channels = publish.findViewById(ResUtils.getIdRes("m4399_ope_share_gv_channel"));
        // Clicks the first channel cell of the grid; the refusal toast may come after a server
        // round trip, hence the await.
        channels.performItemClick(null, 0, 0);
        await(() -> ("A video needs " + VideoEndpoints.MIN_DURATION + " s at least").equals(ShadowToast.getTextOfLatestToast()));
    }

    /** From a login: Record, 8 s, a tap on "● REC" saves the video; the game box gets it with the app's icon. */
    @Test
    public void tapOnRecStopsAndSavesAndTheBoxGetsTheIcon() throws Exception {
        // A user of its own: the help that an earlier test of this JVM saw shows again on a first entry.
        game = FabTest.startAndLogin("publisher");
        // The device: room for videos, the microphone allowed, the game box, an H.264 encoder (level 4.2).
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // Only the microphone is granted here; the screen capture consent is answered later on the
        // permission page.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GameBoxTest.installBox("7.0", "com.m4399.gamecenter.action.ROUTER");
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel42;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true).setCapabilities(
                CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setColorFormats(new int[] {0x7F000789})
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920)).build()).build());
        // The singleton keeps the videos' folder of the first test in this JVM; a new process has its own.
        ReflectionHelpers.setField(manager, "cache", new VideoCache());
        // Counted from the replacement cache, so the later wait looks for exactly one new record
        // in its folder.
        int before = manager.cache.listAll().length;

        manager.uploadPendingRecords(game);
        FabTest.run(Duration.ZERO);
        // The three taps follow the flow in order: help button to menu, Record entry, then the
        // acknowledgment on the suspension popup.
        tap(str("m4399_record_menu_introduce_btn"));
        tap(str("m4399_record_menu_record_title"));
        tap(str("m4399_record_suspension_pop_known"));
        // The permission page asks for the screen capture; the device grants it and runs the service.
        Activity page = LoginKit.awaitPage(PermissionFragment.class.getName());
        Binder projection = new Binder();
        // The Binder answers queryLocalInterface for IMediaProjection with a null proxy, so code
        // reading the extra gets an object of that interface.
        projection.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class), IMediaProjection.class.getName());
        // Delivers RESULT_OK to the request the page started, as the system consent screen would.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection));
        // The service is created once; runServices hands every start intent to this same instance.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        runServices(service);
        LoginKit.closeFinishedPages();
        // Twenty milliseconds of clock let delayed work run; the second pass then delivers start
        // intents issued in that time.
        FabTest.run(Duration.ofMillis(20));
        runServices(service);
        // 4 is the state the interrupt test sets by hand.
        assertEquals(4, manager.getState());
        FabTest.run(Duration.ofSeconds(8));
        // What the device's recorder wrote: 8 s and a first frame.
        String video = ((ShadowMediaRecorder) Shadow.extract(service.get().recorder.recorder)).getOutputPath();
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        tap(str("m4399_video_sus_recording"));
        assertEquals(str("m4399_record_suspension_interrupt_save"), ShadowToast.getTextOfLatestToast());
        // stopService is only recorded by the shadow, so the test destroys the controller itself
        // before waiting for the saved record.
        assertNotNull(shadowOf(game.getApplication()).getNextStoppedService());
        service.destroy();
        await(() -> manager.cache.listAll().length == before + 1);
        // The newest record points at the file the recorder wrote, not at a copy.
        assertEquals(video, manager.cache.getLatest().getMp4Path());

        // The device's running task is the game's.
        RunningTaskInfo task = new RunningTaskInfo();
        task.topActivity = game.getComponentName();
        // The share flow can read the running tasks; the shadow returns only the task set here,
        // topped by the game.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // Clears earlier starts so the next started activity seen is the one the share channel
        // launches.
        shadowOf(game.getApplication()).clearNextStartedActivities();
        VideoShareDialog.showShareDialog(game, video, result -> { });
        ((GridView) ShadowDialog.getLatestDialog().findViewById(ResUtils.getIdRes("m4399_ope_share_gv_channel"))).performItemClick(null, 0, 0);
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent box = shadowOf(game).getNextStartedActivity();
        assertTrue(box.getStringExtra("intent.extra.video.path").endsWith(new File(video).getName()));
        assertTrue(box.getStringExtra("intent.extra.video.icon").endsWith("icon.jpg"));
        // The icon is stored in the cache folder under the game's key followed by "icon.jpg".
        assertTrue(new File(manager.cache.getDirectory(), SdkProvider.getInstance().getConfig().game.key + "icon.jpg").exists());
    }

    /** The device runs the services the program starts. */
    private static void runServices(ServiceController<RecordService> service) {
        // Drains the application's queue of started services; each intent runs onStartCommand on
        // the same instance with start id 0.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.withIntent(started).startCommand(0, 0);
        }
    }

    /** The user taps the text in the topmost window showing it: its clickable view. */
    private static void tap(String text) {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        View view = null;
        // Walks the window roots from last to first and stops at the first match, so a later-added
        // window wins over those under it.
        for (int i = names.length - 1; i >= 0 && view == null; i--) {
            view = find(WindowManagerGlobal.getInstance().getRootView(names[i]), text);
        }
        assertNotNull("no " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Drains the looper so dialogs or windows posted by the click exist before the next tap
        // searches.
        FabTest.run(Duration.ZERO);
    }

    @Test
    public void ffmpegDescriptorWithoutAValidSignIsRefused() throws Exception {
        // Sets Build.CPU_ABI by reflection before the flow starts, so the check flow reads this
        // ABI.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        // Holds the callback's result so the polling loop can see it once the flow delivers it.
        AtomicReference<Result<Void>> got = new AtomicReference<>();
        new CheckFlow(game).start(got::set);
        // Waits until a dialog is showing and its view tree already contains the close action's
        // text.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str("m4399_action_close")) != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str("m4399_action_close")).performClick();
        await(() -> got.get() != null);
        assertFalse(got.get().isSuccess());
    }

    static String str(String name) {
        return ResUtils.getString(ResUtils.getStringId(name));
    }

    static View find(View root, String text) {
        // contentEquals compares characters, so styled text with the same characters matches;
        // visibility is not checked, so a hidden view can be returned.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        // Depth-first in child order; the first match found is returned.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of a looper drain and a 20 ms sleep, about 6 s; the final assertion
        // evaluates the condition once more, so success on the last round still passes.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            FabTest.run(Duration.ZERO);
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
