package cn.m4399.operate.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import local.server.AntiEndpoints;
import local.server.LocalServer;
import local.server.LoginEndpoints;
import local.server.OperateEndpoints;

import org.cocos2dx.javascript.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.NoticeItem;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    private static final String MINOR_ID = "110101201501010011";
    private static final String ADULT_ID = "110101199001010015";
    private LocalServer server;
    private Activity game;
    private AntiAddictionManager anti;
    private UserModel user;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        OperateEndpoints.install(server);
        LoginEndpoints.install(server);
        AntiEndpoints.install(server);
        SdkProvider.getInstance().setUser(new UserModel());
        // A new process starts with the flag set; an under-18 confirmation clears it for the process.
        SdkProvider.getInstance().agreement.setValue(true);
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // A device lists the caller's own task; Robolectric lists none unless told.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = game.getComponentName();
        Shadows.shadowOf(game.getSystemService(ActivityManager.class)).setTasks(java.util.Collections.singletonList(task));
        await(SdkInitializer::isInited);
        anti = SdkProvider.getInstance().getAntiAddictionManager();
    }

    /** A saved user logs in (the protocol notice agreed); the login fetches the user's popup configuration. */
    private void login() throws Exception {
        UserModel saved = new UserModel();
        saved.uid = String.valueOf(20000000 + System.nanoTime() % 1000000);
        saved.state = "st." + saved.uid;
        int before = server.received().size();
        AccountHelper.refreshUserModel(game, saved, 0, r -> { });
        await(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree", true) != null
                || heartbeats(saved.uid).size() > 0);
        if (heartbeats(saved.uid).isEmpty()) {
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree", true).performClick();
        }
        await(() -> heartbeats(saved.uid).size() > 0);
        Thread.sleep(300);
        idle();
        user = SdkProvider.getInstance().getUser();
        assertEquals(saved.uid, user.uid);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets play time pass on the main looper, answering each heartbeat it sends. */
    private void play(int seconds) throws Exception {
        for (int s = 0; s < seconds; s += 5) {
            int before = heartbeats().size();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(30);
            if (heartbeats().size() > before) {
                Thread.sleep(200);
                idle();
            }
        }
        Thread.sleep(200);
        idle();
    }

    private List<LocalServer.Request> heartbeats() {
        return heartbeats(user.uid);
    }

    private List<LocalServer.Request> heartbeats(String uid) {
        List<LocalServer.Request> list = new ArrayList<>();
        for (LocalServer.Request r : server.received()) {
            if (r.path.equals("/online/heartbeat") && uid.equals(r.param("uid"))) list.add(r);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) return (T) dialog;
        }
        return null;
    }

    private static View withText(View root, String text) {
        return find(root, text, false);
    }

    private static View find(View root, String text, boolean exact) {
        if (root instanceof TextView && (exact ? ((TextView) root).getText().toString().equals(text)
                : ((TextView) root).getText().toString().contains(text))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text, exact);
            if (found != null) return found;
        }
        return null;
    }

    private static View id(Dialog dialog, String name) {
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName()));
    }

    private long realNames() {
        return server.received().stream().filter(r -> r.path.endsWith("oauth-realname.html")).count();
    }

    /** Types into the real-name form and commits; answers the under-18 confirmation when it comes. */
    private void submitRealName(String idNumber) throws Exception {
        int before = heartbeats().size();
        long sent = realNames();
        RealNameAuthDialog form = shown(RealNameAuthDialog.class);
        assertNotNull(form);
        ((EditText) id(form, "m4399_ope_id_edt_name")).setText("Li Lei");
        ((EditText) id(form, "m4399_ope_id_edt_identify")).setText(idNumber);
        id(form, "m4399_ope_id_tv_commit").performClick();
        await(() -> shown(ConfirmDialog.class) != null || realNames() > sent);
        ConfirmDialog confirm = shown(ConfirmDialog.class);
        if (confirm != null) {
            withText(confirm.getWindow().getDecorView(), "Confirm").performClick();
        }
        await(() -> realNames() > sent);
        await(() -> heartbeats().size() > before);
        Thread.sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void loginStartsServiceThatBeatsAtServerInterval() throws Exception {
        login();

        assertEquals(201, anti.getStep());
        assertEquals(1, heartbeats().size());
        assertEquals("", heartbeats().get(0).param("token"));
        RealNameAuthDialog form = shown(RealNameAuthDialog.class);
        assertNotNull(form);
        id(form, "m4399_ope_id_atv_link").performClick();
        assertNotNull(Shadows.shadowOf(game).getNextStartedActivity());
        play(AntiEndpoints.INTERVAL);
        assertEquals(2, heartbeats().size());
        assertEquals("hb-" + user.uid, heartbeats().get(1).param("token"));
        assertTrue(Integer.parseInt(heartbeats().get(1).param("duration")) >= AntiEndpoints.INTERVAL);
    }

    @Test
    public void realNameOfMinorConfirmsVerifiesAndMovesStateOn() throws Exception {
        login();
        submitRealName(MINOR_ID);

        assertEquals(1, user.idCardState);
        assertTrue(user.idChecked);
        assertNull(shown(RealNameAuthDialog.class));
        assertEquals(202, anti.getStep());
    }

    @Test
    public void formChecksEnableCommitAndSendOnlyUnder18ToConfirmation() throws Exception {
        login();
        RealNameAuthDialog form = shown(RealNameAuthDialog.class);
        View commit = id(form, "m4399_ope_id_tv_commit");
        assertFalse(commit.isEnabled());
        ((EditText) id(form, "m4399_ope_id_edt_name")).setText("Li Lei");
        assertFalse(commit.isEnabled());
        ((EditText) id(form, "m4399_ope_id_edt_identify")).setText(ADULT_ID);
        assertTrue(commit.isEnabled());

        submitRealName(ADULT_ID);
        assertNull(shown(ConfirmDialog.class));
        assertEquals(100, anti.getStep());
    }

    @Test
    public void minorsCountdownEndsInBlockingSummaryAndForcedLogout() throws Exception {
        login();
        submitRealName(MINOR_ID);
        assertFalse(anti.isCertified());
        assertNull(shown(AntiAddictionDialog.class));
        SdkProvider.getInstance().getConfig().loginSettings.forceLogout = true;

        play(AntiEndpoints.LIMIT + 10);

        AntiAddictionDialog summary = shown(AntiAddictionDialog.class);
        assertNotNull(summary);
        assertNotNull(withText(summary.getWindow().getDecorView(), "play time is used up"));
        assertNotNull(withText(summary.getWindow().getDecorView(), "You can play again in"));
        assertTrue(anti.isCertified());
        assertFalse(SdkProvider.getInstance().getUser().isValid());
    }

    @Test
    public void linkOpensPopupChosenByTypeOrForumPage() throws Exception {
        login();
        AntiUiController ui = new AntiUiController(anti);
        Map<String, Object> params = new HashMap<>();
        NoticeItem notice = new NoticeItem();
        notice.title = "Pay limit";
        notice.content = "At most 50 per payment.";
        params.put("pay_limit", notice);

        ui.open("customonclick:pay_limit", params);
        idle();
        assertNotNull(shown(NoticeDialog.class));
        assertTrue(ui.isActive());

        ui.open("https://api.example/anti/forum.html", params);
        idle();
        Intent page = Shadows.shadowOf(game).getNextStartedActivity();
        assertNotNull(page);
        ui.clear();
        idle();
        Thread.sleep(900);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ui.isActive());
    }

    @Test
    public void logoutResetsServiceAndHeartbeatStops() throws Exception {
        login();
        AccountHelper.setLoginPending(false);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int sent = heartbeats().size();

        play(AntiEndpoints.INTERVAL * 2);

        assertEquals(sent, heartbeats().size());
        assertEquals(-1, anti.getDuration());
        assertFalse(anti.isCertified());
    }
}
