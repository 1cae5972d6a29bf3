package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import local.server.LocalServer;
import local.server.LoginEndpoints;
import local.server.MiscEndpoints;
import local.server.OperateEndpoints;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.extension.fab.FabTest;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.LoadingDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.storage.PrefUtil;

/** The start gates (protocol, early-access key) and the exclusive-game check after a login. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private LocalServer server;
    private Result<UserModel> login;
    /** The server keeps earlier tests' requests: this test's come after the mark. */
    private int mark;

    @Before
    public void setUp() {
        server = LocalServer.start();
        OperateEndpoints.install(server);
        LoginEndpoints.install(server);
        MiscEndpoints.install(server);
        // An adult with a real name, as LoginKit's: the login goes on without the anti-addiction forms.
        server.handle("apps.sdk.example", "/online/heartbeat", r -> "{\"code\":100,\"message\":\"success\","
                + "\"result\":{\"token\":\"hb\",\"interval\":60,\"verify_status\":1,\"idcard_status\":1}}");
        server.setFailing(false);
        mark = server.received().size();
    }

    private int count(String path) {
        return (int) server.received().subList(mark, server.received().size()).stream().filter(r -> r.path.endsWith(path)).count();
    }

    private LocalServer.Request last(String path) {
        LocalServer.Request last = null;
        for (LocalServer.Request r : server.received().subList(mark, server.received().size())) {
            if (r.path.endsWith(path)) last = r;
        }
        return last;
    }

    private static Dialog awaitDialogWith(String text) throws InterruptedException {
        FabTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && TestSdk.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static Activity startGame() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The user logs in through the SDK's login as LoginKit does: agrees to its terms, logs in on the web page. */
    private void login(Activity game, String name) throws Exception {
        // The user an earlier test of this class left logged in logs out: the login opens the web page.
        AccountHelper.logout();
        login = null;
        AccountHelper.loginWithCallback(game, 0, r -> login = r);
        TestSdk.find(awaitDialogWith("Agree").getWindow().getDecorView(), "Agree").performClick();
        LoginKit.loginOnWebPage(name);
    }

    private static void enterKey(Dialog dialog, String key) {
        ((EditText) dialog.findViewById(ResUtils.getIdRes("m4399_ea_activation_id_cdk_edt_dialog_input"))).setText(key);
        dialog.findViewById(ResUtils.getIdRes("m4399_ea_activation_id_btn_dialog_confirm")).performClick();
    }

    /** The early-access key. Every key is refused: the start keeps waiting, and the next start asks again. */
    @Test
    public void earlyAccessKeyGatesTheStartAndIsAskedAgainNextTime() throws Exception {
        OperateEndpoints.setGameBlock(AppConfig.APP_ID, "activation", new JSONObject().put("enabled", true)
                .put("type", 1).put("title", "Early access").put("get_cdk_text", "Get a key").put("confirm_text", "Activate"));
        startGame();
        Dialog dialog = awaitDialogWith("Early access");

        enterKey(dialog, "");
        assertEquals(ResUtils.getString(ResUtils.getStringId("m4399_ea_activation_empty")), ShadowToast.getTextOfLatestToast());
        enterKey(dialog, "EARLYKEY1x");
        assertEquals(ResUtils.getString(ResUtils.getStringId("m4399_ea_activation_invalid")), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(SdkInitializer.isInited());

        startGame();
        FabTest.await(() -> ShadowDialog.getLatestDialog() != dialog);
        assertNotNull(TestSdk.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Early access"));
        assertFalse(SdkInitializer.isInited());
    }

    /** The protocol gate. Agreeing lets the start end and sends the agreement; one that
     *  did not reach the server is sent again, with the user, at the next login. */
    @Test
    public void protocolAgreedAtTheStartIsSentAndResentAtTheLogin() throws Exception {
        OperateEndpoints.setGameBlock(AppConfig.APP_ID, "sdk_config", new JSONObject().put("agreed", true).put("protocol_version", 3));
        Activity game = startGame();
        Dialog dialog = awaitDialogWith(ResUtils.getString(ResUtils.getStringId("m4399_ope_game_protocol_title")));
        assertFalse(SdkInitializer.isInited());

        server.setFailing(true);
        TestSdk.click(dialog, ResUtils.getStringId("m4399_action_confirm"));
        FabTest.await(() -> SdkInitializer.isInited() && count("gameProtocol-agree.html") == 1);
        assertEquals(3, PrefUtil.getInt("key_game_protocol_version", 0));
        server.setFailing(false);

        login(game, "pat");
        FabTest.await(() -> login != null && count("gameProtocol-agree.html") == 2);
        assertTrue(login.isSuccess());
        assertEquals(LoginEndpoints.uidOf("pat"), last("gameProtocol-agree.html").param("uid"));
        assertEquals("3", last("gameProtocol-agree.html").param("version"));
    }

    /** The exclusive-game check after a login. It refuses; when the countdown ends it
     *  is asked again and refuses again; closing the refusal ends the login and logs the user out. */
    @Test
    public void exclusiveGameRefusesTheLoginAgainAfterTheCountdown() throws Exception {
        OperateEndpoints.setGameBlock(AppConfig.APP_ID, "dujia", new JSONObject().put("enabled", true));
        Activity game = startGame();
        FabTest.await(SdkInitializer::isInited);
        login(game, "dan");
        Dialog intercept = awaitDialogWith("wait for the game to open");
        assertEquals(1, count("dujia-check.html"));

        FabTest.run(Duration.ofMillis(MiscEndpoints.COUNTDOWN));
        // The re-check's loading dialog has come and gone: its refusal is in.
        FabTest.await(() -> count("dujia-check.html") == 2 && ShadowDialog.getLatestDialog() instanceof LoadingDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(intercept.isShowing());
        assertNull(login);

        intercept.findViewById(ResUtils.getIdRes("m4399_ope_id_ib_close")).performClick();
        FabTest.run(Duration.ofMillis(MiscEndpoints.COUNTDOWN * 2));
        assertFalse(intercept.isShowing());
        assertEquals(2, count("dujia-check.html"));
        assertNull(login);
        assertFalse(SdkProvider.getInstance().isUserValid());
    }
}
