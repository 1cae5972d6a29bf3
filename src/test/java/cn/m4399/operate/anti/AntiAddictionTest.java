/*
 * Drives the SDK's anti-addiction flow against a local server under Robolectric. Each test logs a
 * fresh user in on the web page and is met by the real-name form, which it may fill. It then lets
 * play time pass on the main looper and counts the heartbeats the server received. setUp starts
 * the SDK, pins the anti-addiction endpoints' clock and gives the activity manager one task with
 * the game on top. The helpers run in the order login, submit, play. login sets uid, which count
 * then uses to keep other users' heartbeats out.
 */
package cn.m4399.operate.anti;

import static cn.m4399.operate.account.LoginKit.await;
import static cn.m4399.operate.account.LoginKit.click;
import static cn.m4399.operate.account.LoginKit.loginOnWebPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import local.server.AntiEndpoints;
import local.server.LocalServer;


import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.VIVOManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;

import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.extension.fab.FabTest;
import cn.m4399.operate.provider.SdkProvider;

/** A new user logs in from the game's start; the server's anti-addiction side asks for a real name. */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    /**
     * Submitted in the tests that expect the under-18 path: the confirmation inside submit, the
     * play time tip, and the time-up or night popup.
     */
    private static final String MINOR_ID = "110101201501010011";
    /**
     * Submitted where the form must pass and close with no confirmation dialog.
     */
    private static final String ADULT_ID = "110101199001010015";
    /**
     * Appended after the nanoTime digits, so two logins made close together still get different
     * names when those digits repeat.
     */
    private static int users;
    private AppActivity game;
    /**
     * Null until login sets it; storedReport reads it with no null check, so it must be set first.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        game = LoginKit.startSdk();
        // The server's own anti-addiction side (startSdk answers every player as a registered adult),
        // its clock at noon unless a test says otherwise.
        AntiEndpoints.install(LoginKit.server);
        serverTime(12);
        // A device lists the caller's own task; Robolectric lists none unless told.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = game.getComponentName();
        Shadows.shadowOf(game.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /**
     * Only the hour and minute are replaced, so the current seconds and nanos stay: serverTime(23)
     * called at 10:41:07 pins the clock at 23:00:07 of today.
     */
    private static void serverTime(int hour) {
        ZoneId zone = ZoneId.systemDefault();
        AntiEndpoints.setClock(Clock.fixed(LocalDateTime.now().withHour(hour).withMinute(0).atZone(zone).toInstant(), zone));
    }

    /** A user with no real name logs in on the web page: the real-name form comes. */
    private RealNameAuthDialog login() throws Exception {
        // For example, with nanoTime ending in 45123 and users at 2, the name is anti451232; users
        // is raised after it is read.
        String name = "anti" + System.nanoTime() % 100000 + users++;
        VIVOManager.login();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && LoginKit.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree") != null);
        // The dialog with an Agree button must be agreed before the web page login can go on.
        click(ShadowDialog.getLatestDialog(), "Agree");
        loginOnWebPage(name);
        // As on a device, the game's activity resumes when the login page has finished.
        await(() -> SdkProvider.getInstance().getTopActivity() == game);
        await(() -> shown(RealNameAuthDialog.class) != null);
        // Taken once the form shows, so every later heartbeat count is narrowed to this user.
        uid = SdkProvider.getInstance().getUser().uid;
        assertEquals(name, SdkProvider.getInstance().getUser().name);
        return shown(RealNameAuthDialog.class);
    }

    /** Types into the form and commits; answers the under-18 confirmation when it comes. */
    private void submit(RealNameAuthDialog form, String idNumber) throws Exception {
        // The count of real-name posts before this commit; both awaits wait for it to rise, so
        // submit returns only once the server has this form.
        long sent = count("oauth-realname.html");
        ((EditText) id(form, "m4399_ope_id_edt_name")).setText("Li Lei");
        ((EditText) id(form, "m4399_ope_id_edt_identify")).setText(idNumber);
        id(form, "m4399_ope_id_tv_commit").performClick();
        // Either the confirmation shows or the post goes straight out. If the confirmation shows,
        // the post may not have gone yet, so it is confirmed and the second await waits for the
        // post.
        await(() -> shown(ConfirmDialog.class) != null || count("oauth-realname.html") > sent);
        if (shown(ConfirmDialog.class) != null) {
            click(shown(ConfirmDialog.class), "Confirm");
        }
        await(() -> count("oauth-realname.html") > sent);
    }

    /** Lets play time pass on the main looper, answering each heartbeat it sends. */
    private void play(int seconds) throws Exception {
        // Steps of five seconds round the span up: play(12) runs three steps, 15 s of looper time,
        // then one more second, 16 s in all.
        for (int s = 0; s < seconds; s += 5) {
            idleFor(5);
            // The real sleep lets requests sent during the step reach the server and their answers
            // come back before the looper moves on.
            Thread.sleep(60);
        }
        Thread.sleep(300);
        // One last second runs the callbacks of the final answers.
        idleFor(1);
    }

    /**
     * FabTest.run moves the clock in frames of at most 16 ms, so tasks that post themselves again
     * each frame still let it end.
     */
    private static void idleFor(int seconds) {
        FabTest.run(Duration.ofSeconds(seconds));
    }

    private long count(String path) {
        // Paths match by suffix. Only for exactly /online/heartbeat, and only once uid is set, are
        // other users' requests left out.
        return LocalServer.start().received().stream().filter(r -> r.path.endsWith(path)
                && (uid == null || !path.equals("/online/heartbeat") || uid.equals(r.param("uid")))).count();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) return (T) dialog;
        }
        return null;
    }

    private static View id(Dialog dialog, String name) {
        // The id is looked up by its resource name in the dialog's own package.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName()));
    }

    /** The text of the first view on any window that contains the given text, else null. */
    private static String onScreen(String text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Each root the window manager holds is searched, so text in a popup or a dialog alike is
        // found; roots not shown are skipped.
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            String found = root.isShown() ? find(root, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static String find(View view, String text) {
        // Depth first, a TextView before its children. isShown also needs every parent visible, so
        // text under a hidden group never matches.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void malformedIdIsRefusedAndAnAdultsPasses() throws Exception {
        RealNameAuthDialog form = login();
        // The step the manager reports right after login, before any form is sent.
        assertEquals(201, SdkProvider.getInstance().getAntiAddictionManager().getStep());

        // Differs from ADULT_ID only in the last digit; the form must stay open for the next try.
        submit(form, "110101199001010016");
        await(() -> onScreen("The ID number is not valid.") != null);
        assertTrue(form.isShowing());

        submit(form, ADULT_ID);
        await(() -> SdkProvider.getInstance().getAntiAddictionManager().getStep() == 100);
        // One more second lets the form's dismissal run after the step has changed.
        idleFor(1);
        assertFalse(form.isShowing());
        assertNull(shown(ConfirmDialog.class));
        long beats = count("/online/heartbeat");
        // Over two heartbeat intervals, a user who passed as an adult sends no heartbeat.
        play(AntiEndpoints.INTERVAL * 2);
        assertEquals(beats, count("/online/heartbeat"));
    }

    @Test
    public void minorSeesThePlayTimeTipThenTheTimeUpPopupAndIsLoggedOut() throws Exception {
        submit(login(), MINOR_ID);
        await(() -> onScreen("You are under 18: ") != null);
        assertNull(shown(RealNameAuthDialog.class));
        assertEquals(202, SdkProvider.getInstance().getAntiAddictionManager().getStep());

        // Ten seconds past the limit, rounded up by play to whole five-second steps.
        play(AntiEndpoints.LIMIT + 10);

        AntiAddictionDialog popup = shown(AntiAddictionDialog.class);
        assertNotNull(popup);
        assertNotNull(onScreen("Today's play time is used up."));
        assertNotNull(onScreen("You can play again in"));
        assertFalse(SdkProvider.getInstance().getUser().isValid());
    }

    @Test
    public void minorAtNightGetsTheNightPopupAndIsLoggedOut() throws Exception {
        // Set before login, so the check after the form already sees 23:00.
        serverTime(23);
        submit(login(), MINOR_ID);

        await(() -> shown(AntiAddictionDialog.class) != null);
        assertNotNull(onScreen("Minors may not play from 22:00 to 08:00."));
        // serverTime keeps the current seconds past 23:00, so the regex takes both 9 h 0 min and 8
        // h 59 min.
        assertTrue(onScreen("You can play again in").matches("You can play again in (9 h 0|8 h 59) min\\."));
        assertFalse(SdkProvider.getInstance().getUser().isValid());
    }

    @Test
    public void playTimeLeftUnreportedGoesWithTheNextCheck() throws Exception {
        login();
        // The form is left unsent; ten seconds of play leave a count stored for this uid.
        play(10);
        int stored = AntiPrefs.getStoredCount(uid);
        assertTrue(stored > 0);

        // The same user's check starts again, as at a new login: the stored play time is reported
        // with the token the server gives.
        SdkProvider.getInstance().getAntiAddictionManager().fetchPopupConfig(SdkProvider.getInstance().getUser(), result -> { });
        await(() -> storedReport() != null);
        assertEquals(String.valueOf(stored), storedReport().param("duration"));
        // The token the endpoints hand out is hb- followed by the uid.
        assertEquals("hb-" + uid, storedReport().param("token"));
    }

    /** The heartbeat that reports the stored play time (it asks for no tips), else null. */
    private LocalServer.Request storedReport() {
        for (LocalServer.Request r : LocalServer.start().received()) {
            if (r.path.endsWith("/online/heartbeat") && uid.equals(r.param("uid")) && r.param("rich_text_tip") == null) return r;
        }
        return null;
    }

    @Test
    public void logoutStopsTheHeartbeat() throws Exception {
        login();
        // Clears the pending-login flag, then a looper second runs before the baseline count is
        // taken.
        AccountHelper.setLoginPending(false);
        idleFor(1);
        long beats = count("/online/heartbeat");

        play(AntiEndpoints.INTERVAL * 2);

        assertEquals(beats, count("/online/heartbeat"));
        // The manager's duration also reads -1 afterwards.
        assertEquals(-1, SdkProvider.getInstance().getAntiAddictionManager().getDuration());
    }
}
