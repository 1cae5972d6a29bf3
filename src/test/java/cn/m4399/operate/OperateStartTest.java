/*
 * Runs the SDK start the way the game's activity triggers it, against a local server whose
 * installed endpoints answer the start requests. Results are checked through the SDK's singletons,
 * the requests the server received, the shown dialogs and the log. Each test follows the same
 * order: start the activity, let settle pump the main looper until the asynchronous answers have
 * landed, then assert. A test that needs an outage sets the server failing before the activity
 * starts and clears it before retrying.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import local.server.LocalServer;
import local.server.OperateEndpoints;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.ResUtils;

@RunWith(RobolectricTestRunner.class)
public class OperateStartTest {
    /**
     * The server the endpoints are installed on; its received() list is what asked and the guard
     * test inspect.
     */
    private LocalServer server;

    @Before
    public void setUp() {
        server = LocalServer.start();
        OperateEndpoints.install(server);
        // Cleared here so that no test begins with the server failing, whatever an earlier test
        // left set.
        server.setFailing(false);
    }

    /**
     * Polls done up to 200 times, idling the main looper and sleeping 25 ms each round, so it
     * gives up after about 5 seconds without failing; callers assert afterwards. The last idle
     * runs tasks posted after the final check. With () -> false it always spends all 200 rounds.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private AppActivity startGame() throws InterruptedException {
        // setup() takes the activity through create, start and resume, which starts the SDK init;
        // the wait then ends once SdkInitializer reports inited.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        settle(SdkInitializer::isInited);
        return game;
    }

    /**
     * Finds a dialog button by its label: the string resource named textName is compared with the
     * text of the negative and then the positive view. Returns null when a view is absent or
     * neither label matches.
     */
    private static View button(Dialog dialog, String textName) {
        String text = ResUtils.getString(ResUtils.getStringId(textName));
        for (String name : new String[]{"m4399_id_tv_negative", "m4399_id_tv_positive"}) {
            TextView view = dialog.findViewById(ResUtils.getIdRes(name));
            if (view != null && text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    /**
     * True when any received request's path ends with path; a suffix match, so the host part is
     * ignored.
     */
    private boolean asked(String path) {
        return server.received().stream().anyMatch(r -> r.path.endsWith(path));
    }

    @Test
    public void gameStartInitialisesWithServerConfigAndCallsBack() throws Exception {
        AppActivity game = startGame();

        assertTrue(OperateBootstrap.isInited());
        // All three configuration requests must have been made during the start.
        assertTrue(asked("/conf-init.html") && asked("/func-switch.html") && asked("/conf.html"));
        assertEquals(AppConfig.APP_ID, SdkHolder.getInstance().getConfig().getGameKey());
        assertEquals(AppConfig.APP_ID, SdkProvider.getInstance().getConfig().game.key);
        assertSame(game, SdkProvider.getInstance().getTopActivity());
        // The start must log its finish with inited true under this tag.
        assertTrue(ShadowLog.getLogsForTag("VIVOManager").stream()
                .anyMatch(l -> l.msg.contains("start finished, inited: true")));
    }

    @Test
    public void serverDownShowsRetryAndQuitAndRetrySucceeds() throws Exception {
        // Failing before the activity is built makes the init fail, which shows the retry and quit
        // dialog.
        server.setFailing(true);
        Robolectric.buildActivity(AppActivity.class).setup();
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(button(dialog, "m4399_ope_quit_game"));
        assertFalse(SdkInitializer.isInited());

        // The server answers again before Retry is pressed, so the retried init can succeed and
        // close the dialog.
        server.setFailing(false);
        button(dialog, "m4399_ope_retry").performClick();
        settle(SdkInitializer::isInited);

        assertTrue(SdkInitializer.isInited());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bootstrapGuardsLogAndStop() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One builder makes both configs: noKey is built before setGameKey, so it has no game key.
        OperateConfig.OperateConfigBuilder builder = new OperateConfig.OperateConfigBuilder(activity);
        OperateConfig noKey = builder.build();
        OperateConfig config = builder.setGameKey("key").build();
        SdkHolder.StatusListener listener = new SdkHolder.StatusListener() {
            @Override public void onStateChanged(boolean success, StatusInfo info) { }
            @Override public void onToggled(boolean success) { }
        };
        // The request count before the guarded calls; an unchanged count at the end shows that
        // none of them reached the server.
        int asked = server.received().size();

        // Each of the four calls breaks one precondition in turn: null config, config without a
        // key, null listener, then a finishing activity.
        OperateBootstrap.initSdk(activity, null, listener);
        OperateBootstrap.initSdk(activity, noKey, listener);
        OperateBootstrap.initSdk(activity, config, null);
        activity.finish();
        OperateBootstrap.initSdk(activity, config, listener);
        // A condition that never holds makes settle run its whole window of about 5 seconds, so a
        // late request would still be counted.
        settle(() -> false);

        String logs = ShadowLog.getLogsForTag(SdkProvider.moduleName).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        for (String message : new String[]{"OpeConfig config cannot be null", "String OpeConfig.mGameKey cannot be empty",
                "OperateCenter.OnInitGlobalListener listener cannot be null", "Activity cannot be null or isFinishing"}) {
            assertTrue(message, logs.contains(message));
        }
        assertEquals(asked, server.received().size());
    }

    @Test
    public void deviceParamsCarryGameAndWellFormedUdid() throws Exception {
        startGame();
        String udid = SdkProvider.getInstance().get();

        // The identifier must be 62 characters: 14 digits, 32 lowercase hex digits, the literal
        // "00", then 14 hex digits.
        assertTrue(udid, udid.matches("\\d{14}[0-9a-f]{32}00[0-9a-f]{14}"));
        // The "device" entry of the device params is itself a JSON string, so it is parsed before
        // its fields are read.
        JSONObject device = new JSONObject(SdkProvider.getInstance().getDeviceParams().get("device"));
        assertEquals(udid, device.getString("DEVICE_IDENTIFIER"));
        assertEquals(AppConfig.APP_ID, device.getString("GAME_KEY"));
        assertEquals("Android", device.getString("PLATFORM_TYPE"));
    }
}
