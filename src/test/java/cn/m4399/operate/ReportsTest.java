/*
 * Checks the reports the SDK sends to the local server. At start it runs a host check and posts it
 * to report_error.html with action init.check; the server alone decides whether the lint dialog is
 * shown, and a flag file in the app's data folder can force the debug check. The floating ball's
 * click raises event 5, which goes to the stat URL on every click but to the click-event collector
 * only once a day. Requests are read back from the server by path suffix, and reportedIssues
 * parses the newest host-check report.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import local.server.LocalServer;
import local.server.MiscEndpoints;
import local.server.OperateEndpoints;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import cn.m4399.operate.extension.fab.FabManager;
import cn.m4399.operate.extension.fab.FabTest;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.storage.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private LocalServer server;

    @Before
    public void setUp() {
        server = LocalServer.start();
        OperateEndpoints.install(server);
        MiscEndpoints.install(server);
    }

    /**
     * Keeps the received requests whose path ends with path, in arrival order.
     */
    private List<LocalServer.Request> sent(String path) {
        return server.received().stream().filter(r -> r.path.endsWith(path)).collect(Collectors.toList());
    }

    /** The anchors of the issues in the last host-check report (action init.check). */
    private List<String> reportedIssues() throws Exception {
        // Only init.check reports count, and the newest one is read, so a caller must first wait
        // for its own report. The detail parameter is JSON whose "issues" field is a string
        // holding a JSON array; each element's anchor is collected. This throws if no such report
        // has been received.
        List<LocalServer.Request> reports = sent("/report_error.html").stream()
                .filter(r -> "init.check".equals(r.param("action"))).collect(Collectors.toList());
        JSONArray issues = new JSONArray(new JSONObject(reports.get(reports.size() - 1).param("detail")).getString("issues"));
        List<String> anchors = new ArrayList<>();
        for (int i = 0; i < issues.length(); i++) anchors.add(issues.getJSONObject(i).getString("anchor"));
        return anchors;
    }

    @Test
    public void theStartChecksTheHostReportsItAndShowsItToAnIntegratingGame() throws Exception {
        // Listing the game's key as integrating is what makes the server ask for the lint dialog;
        // the next test starts without it and sees no dialog.
        OperateEndpoints.INTEGRATING.add(AppConfig.APP_ID);
        Robolectric.buildActivity(AppActivity.class).setup();
        RechargeTest.await(() -> ShadowDialog.getLatestDialog() instanceof LintDialog);

        // The test app packs only some of the SDK's assets and requests only some of its permissions.
        List<String> issues = reportedIssues();
        assertTrue(issues.toString(), issues.contains("assets_required") && issues.contains("permissions_required"));
        assertFalse(issues.contains("debuggable_flag"));
        // The first report also carries the device params, including the device identifier.
        assertNotNull(new JSONObject(sent("/report_error.html").get(0).param("device")).getString("DEVICE_IDENTIFIER"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        assertTrue(text.toString(), text.toString().contains("Assets missing (operate#assets_required)"));
        // Confirming closes the dialog.
        TestSdk.click(dialog, ResUtils.getStringId("m4399_action_confirm"));
        assertFalse(dialog.isShowing());
    }

    /**
     * Walks the view tree depth-first, appending each TextView's text and a newline, and descends
     * into the children of every ViewGroup in index order.
     */
    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    @Test
    public void theMockFlagForcesACheckAndOnlyTheServerAsksForTheDialog() throws Exception {
        // The report count before the two starts; each start adds exactly one report.
        int reports = sent("/report_error.html").size();
        Robolectric.buildActivity(AppActivity.class).setup();
        RechargeTest.await(() -> sent("/report_error.html").size() == reports + 1);
        assertFalse(reportedIssues().contains("debuggable_flag"));

        // "0000001" in the app's data folder forces the debug check although the game runs in release.
        File flag = new File(Support.getContext().getApplicationInfo().dataDir, "sdk_lint_flag");
        // The finally block deletes the flag file so that no later start finds it.
        try {
            try (FileWriter out = new FileWriter(flag)) {
                out.write("0000001\n");
            }
            Robolectric.buildActivity(AppActivity.class).setup();
            RechargeTest.await(() -> sent("/report_error.html").size() == reports + 2);
            assertTrue(reportedIssues().contains("debuggable_flag"));
            // The forced check is reported, but no dialog is shown, since the server was not told
            // the game is integrating.
            assertFalse(ShadowDialog.getLatestDialog() instanceof LintDialog);
        } finally {
            flag.delete();
        }
    }

    @Test
    public void aStatEventGoesToTheStatUrlAndItsClickEventOnceADay() throws Exception {
        // Starts the SDK and logs in a user named "reports", which brings up the floating ball.
        FabTest.startAndLogin("reports");
        FabManager fab = SdkProvider.getInstance().getFabController();

        fab.onRefresh(); // a tap on the ball: event 5
        UserModel user = SdkProvider.getInstance().getUser();
        // The expected extend value, {"vip":{"level":…},"uid":…}, is also part of the preference
        // key that marks the click event as already sent.
        String ext = new JSONObject().put("vip", new JSONObject().put("level", user.level)).put("uid", user.uid).toString();
        // Stored once the collector took the click event (its sign checked).
        FabTest.await(() -> PrefUtil.getString("sdk_click_event_5" + ext, "").length() > 0);

        // The stat goes out as a GET request that carries the user's uid.
        LocalServer.Request stat = event5("/stat.html").get(0);
        assertEquals("GET", stat.method);
        assertEquals(user.uid, stat.param("uid"));
        assertEquals(ext, event5("/collect-clickevent.html").get(0).param("extend"));

        // The same event the same day: the stat goes out again, the click event does not.
        fab.onRefresh();
        // A second click sends a second stat, while the collector still has only the first click
        // event.
        FabTest.await(() -> event5("/stat.html").size() == 2);
        assertEquals(1, event5("/collect-clickevent.html").size());
    }

    /**
     * Keeps only the requests to path whose event_id is "5".
     */
    private List<LocalServer.Request> event5(String path) {
        return sent(path).stream().filter(r -> "5".equals(r.param("event_id"))).collect(Collectors.toList());
    }
}
