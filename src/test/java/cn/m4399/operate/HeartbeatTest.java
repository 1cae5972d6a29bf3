package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import cn.m4399.operate.extension.fab.FabTest;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.ResUtils;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        FabTest.startAndLogin("3001");
        ReflectionHelpers.setStaticField(HeartbeatManager.class, "started", false);
    }

    @After
    public void tearDown() {
        FabEndpoints.setAccountCode("3001", 0);
        SdkProvider.getInstance().setUser(new UserModel());
    }

    private static void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    private boolean sent(String action) {
        for (LocalServer.Request r : server.received()) {
            if (r.path.endsWith("app-heartbeat.html") && action.equals(r.param("action"))) return true;
        }
        return false;
    }

    private static void minute() {
        FabTest.run(Duration.ofSeconds(60));
    }

    @Test
    public void theAppStateAndTheBackgroundHeartbeatGoOutAndTheirCodesAreHeard() throws Exception {
        setForeground(true);
        LoginSetup.run(false, r -> { });
        minute();
        setForeground(false);
        minute();
        FabTest.await(() -> sent("APP_BACKGROUND") && sent("APP_HEARTBEAT"));
        assertTrue(SdkProvider.getInstance().isUserValid());

        // Logged in on another device: the next report (back to the foreground) logs the user out.
        FabEndpoints.setAccountCode("3001", 607);
        setForeground(true);
        minute();
        FabTest.await(() -> !SdkProvider.getInstance().isUserValid());
        assertFalse(SdkProvider.getInstance().getFabController().isFabShowing());
    }

    @Test
    public void anAbnormalAccountIsLoggedOutWhenTheCountdownEnds() throws Exception {
        setForeground(true);
        SdkProvider.getInstance().getConfig().abnormalCheck.enabled = true;
        FabEndpoints.setAccountCode("3001", 105);
        LoginSetup.run(false, r -> { });
        minute();
        FabTest.await(() -> ShadowDialog.getLatestDialog() instanceof CountdownDialog);
        Dialog countdown = ShadowDialog.getLatestDialog();
        TextView button = countdown.findViewById(ResUtils.getIdRes("m4399_id_tv_positive"));
        assertEquals("Log out (5)", button.getText().toString());
        FabTest.run(Duration.ofSeconds(5));
        FabTest.await(() -> !countdown.isShowing() && !SdkProvider.getInstance().isUserValid());
    }
}
