package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import local.server.FabEndpoints;
import local.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.extension.fab.FabTest;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.ResUtils;

/** The app heartbeat and the abnormal-account check a login starts, as the server answers them. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    private String uid;

    @Before
    public void setUp() throws Exception {
        // Each test is a new process: its first login starts the heartbeat.
        ReflectionHelpers.setStaticField(HeartbeatManager.class, "started", false);
        setForeground(true);
        LoginKit.startSdk();
        uid = LoginKit.login("hank").uid;
    }

    @After
    public void tearDown() {
        FabEndpoints.setAccountCode(uid, 0);
    }

    private static void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    private static boolean sent(String action) {
        for (LocalServer.Request r : LoginKit.server.received()) {
            if (r.path.endsWith("app-heartbeat.html") && action.equals(r.param("action"))) return true;
        }
        return false;
    }

    private static void minute() {
        FabTest.run(Duration.ofSeconds(60));
    }

    /** The app state and the background heartbeat go out; 607 logs the user out with a toast, 104 shows the exit dialog. */
    @Test
    public void theAppStateAndTheBackgroundHeartbeatGoOutAndTheirKickOutCodesAreHeard() throws Exception {
        minute();
        setForeground(false);
        minute();
        FabTest.await(() -> sent("APP_BACKGROUND") && sent("APP_HEARTBEAT"));
        assertTrue(SdkProvider.getInstance().isUserValid());

        // Logged in on another device: the next report (back to the foreground) logs the user out.
        FabEndpoints.setAccountCode(uid, 607);
        setForeground(true);
        minute();
        FabTest.await(() -> !SdkProvider.getInstance().isUserValid());
        assertEquals("Logged in on another device.", ShadowToast.getTextOfLatestToast());
        assertFalse(SdkProvider.getInstance().getFabController().isFabShowing());

        // A closed account: the next report logs the user out and offers only to quit.
        FabEndpoints.setAccountCode(uid, 104);
        LoginKit.login("hank");
        setForeground(false);
        minute();
        FabTest.await(() -> !SdkProvider.getInstance().isUserValid() && shown("This account is closed.") != null);
        assertNotNull(LoginKit.find(shown("This account is closed.").getWindow().getDecorView(), "Exit"));
    }

    /** The heartbeat counts the time played: a minute in the foreground sends it. */
    @Test
    public void aMinutePlayedInTheForegroundSendsTheHeartbeat() throws Exception {
        int mark = LoginKit.server.received().size();
        minute();
        FabTest.await(() -> LoginKit.server.received().subList(mark, LoginKit.server.received().size()).stream()
                .anyMatch(r -> r.path.endsWith("app-heartbeat.html") && "APP_HEARTBEAT".equals(r.param("action"))));
    }

    private static Dialog shown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && LoginKit.find(dialog.getWindow().getDecorView(), text) != null) return dialog;
        }
        return null;
    }

    @Test
    public void anAbnormalAccountIsLoggedOutWhenTheCountdownEnds() throws Exception {
        FabEndpoints.setAccountCode(uid, 105);
        minute();
        FabTest.await(() -> ShadowDialog.getLatestDialog() instanceof CountdownDialog);
        Dialog countdown = ShadowDialog.getLatestDialog();
        TextView button = countdown.findViewById(ResUtils.getIdRes("m4399_id_tv_positive"));
        assertEquals("Log out (5)", button.getText().toString());
        // A redrawn frame can move the test clock on, so the five seconds may end a little later.
        FabTest.run(Duration.ofSeconds(6));
        FabTest.await(() -> !countdown.isShowing() && !SdkProvider.getInstance().isUserValid());
    }
}
