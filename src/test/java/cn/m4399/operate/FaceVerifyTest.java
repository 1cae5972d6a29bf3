package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import local.server.AntiEndpoints;
import local.server.LocalServer;
import local.server.LoginEndpoints;
import local.server.MiscEndpoints;

import org.cocos2dx.javascript.VIVOManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.extension.fab.FabTest;
import cn.m4399.operate.faceverify.FaceVerifyDialog;
import cn.m4399.operate.faceverify.FaceVerifyNarrativeDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.util.ResUtils;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {
    private LocalServer server;
    private Activity game;
    private String name;
    private String uid;

    @Before
    public void setUp() throws Exception {
        game = LoginKit.startSdk();
        server = LoginKit.server;
        MiscEndpoints.install(server);
        // The server's own anti-addiction side (startSdk answers every player as a registered adult).
        AntiEndpoints.install(server);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = game.getComponentName();
        Shadows.shadowOf(game.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // No banner left over from an earlier test of this process.
        ReflectionHelpers.setStaticField(FloatBanner.class, "showing", false);
        BannerManager.getInstance().clear();
        // The face client is the game's to give; none is left from an earlier test of this process.
        FaceVerifyHelper.init(game.getApplication(), null);
        name = "face" + System.nanoTime() % 1000000;
        uid = LoginEndpoints.uidOf(name);
        AntiEndpoints.requireFaceCheck(uid);
    }

    /** The user logs in as LoginKit does (the agreement, the web page); the login's heartbeat names the face popups. */
    private FaceVerifyDialog loginToFacePopup() throws Exception {
        VIVOManager.login();
        await(() -> shownText("Agree") != null);
        shownText("Agree").performClick();
        LoginKit.loginOnWebPage(name);
        LoginKit.await(() -> shown(FaceVerifyDialog.class) != null);
        return shown(FaceVerifyDialog.class);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            FabTest.run(Duration.ZERO);
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets play time pass on the main looper, answering each heartbeat it sends. */
    private void play(int seconds) throws Exception {
        for (int s = 0; s < seconds; s += 5) {
            FabTest.run(Duration.ofSeconds(5));
            Thread.sleep(30);
        }
    }

    private long sent(String path) {
        return server.received().stream().filter(r -> r.path.endsWith(path)).count();
    }

    private LocalServer.Request last(String path) {
        LocalServer.Request found = null;
        for (LocalServer.Request r : server.received()) {
            if (r.path.endsWith(path)) found = r;
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) return (T) dialog;
        }
        return null;
    }

    /** A view with the text in any window on screen (dialogs and banners). */
    private static View shownText(String text) {
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                FaceVerifyTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        for (View root : views) {
            View found = root.isAttachedToWindow() ? TestSdk.find(root, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static View text(Dialog dialog, String text) {
        return TestSdk.find(dialog.getWindow().getDecorView(), text);
    }

    private static int icon(Dialog dialog) {
        ImageView status = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_fv_iv_status"));
        return Shadows.shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theHeartbeatsFacePopupRunsTheFaceCheckAndShowsItsStatus() throws Exception {
        FaceVerifyHelper.init(game.getApplication(), new FaceConfig("face-app", "anti", 1));
        FaceVerifyDialog popup = loginToFacePopup();
        assertNotNull(text(popup, "Face check"));
        assertEquals(ResUtils.getDrawableId("m4399_ope_face_verify_detect"), icon(popup));
        // The heartbeat's face banner (type 6) shows with it, after the login's greeting.
        FabTest.run(Duration.ofSeconds(5));
        await(() -> shownText("Waiting for the face check.") != null);

        text(popup, "Start").performClick();
        await(() -> shown(FaceVerifyDialog.class) != null && shown(FaceVerifyDialog.class) != popup);

        LocalServer.Request detect = last("/facedetector/index.html");
        assertEquals(uid, detect.param("uid"));
        assertEquals("fv-" + uid, detect.param("orderNo"));
        assertEquals("face-app", detect.param("appid"));
        assertEquals("anti", detect.param("group"));
        LocalServer.Request upload = last("/facedetector/result.html");
        assertEquals("0", upload.param("code"));
        assertEquals("fv-" + uid, upload.param("agreementNo"));
        assertEquals("success", last("/faceDetect-index.html").param("key"));
        assertEquals("play", last("/faceDetect-index.html").param("type"));
        FaceVerifyDialog status = shown(FaceVerifyDialog.class);
        assertFalse(popup.isShowing());
        assertNotNull(text(status, "Face check: success"));
        assertEquals(ResUtils.getDrawableId("m4399_ope_face_verify_success"), icon(status));

        text(status, "Play on").performClick();
        assertFalse(status.isShowing());
        // The face check passed: the next heartbeat lets the adult play on.
        play(AntiEndpoints.INTERVAL + 5);
        await(() -> SdkProvider.getInstance().getAntiAddictionManager().getStep() == 100);
        assertNull(shown(FaceVerifyDialog.class));
    }

    @Test
    public void withoutAClientTheCheckFailsBeforeTheServerARefusedStatusWarnsAndAPassedOrderIsNotCheckedAgain() throws Exception {
        // The popup's reasons (type 8) start the check too; no face client: it fails at once.
        FaceVerifyDialog popup = loginToFacePopup();
        text(popup, "Why?").performClick();
        await(() -> shown(FaceVerifyNarrativeDialog.class) != null);
        FaceVerifyNarrativeDialog reasons = shown(FaceVerifyNarrativeDialog.class);
        assertNotNull(text(reasons, "Why a face check"));
        text(reasons, "Start").performClick();
        await(() -> shown(FaceVerifyDialog.class) != null);
        FaceVerifyDialog status = shown(FaceVerifyDialog.class);
        assertEquals(0, sent("/facedetector/index.html"));
        assertFalse(reasons.isShowing());
        assertNotNull(text(status, "Face check: fail"));
        assertEquals(ResUtils.getDrawableId("m4399_ope_face_verify_failure"), icon(status));
        text(status, "Close").performClick();

        // The next heartbeat asks again; with a client the check passes, but the status is asked
        // for a state the server does not know: a warning that can only quit the game.
        play(AntiEndpoints.INTERVAL + 5);
        await(() -> shown(FaceVerifyDialog.class) != null);
        FaceVerifyHelper.init(game.getApplication(), new FaceConfig("face-app", "anti", 1));
        SdkProvider.getInstance().getUser().state = "expired";
        text(shown(FaceVerifyDialog.class), "Start").performClick();
        await(() -> shown(AppDialog.class) != null);
        assertEquals(1, sent("/facedetector/result.html"));
        assertNotNull(text(shown(AppDialog.class), ResUtils.getString(ResUtils.getStringId("m4399_ope_quit_game"))));
        assertNull(shown(FaceVerifyDialog.class));

        // The order passed before: the server says so (201) and the SDK is not run again.
        int[] code = new int[1];
        FaceVerifyHelper.startFaceVerify(game, new FaceVerifyRequest(uid, "fv-" + uid), (c, message, order) -> code[0] = c);
        await(() -> code[0] != 0);
        assertEquals(201, code[0]);
        assertEquals(1, sent("/facedetector/result.html"));
    }
}
