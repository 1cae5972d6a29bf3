/*
 * Drives the login into each risk check the local server asks for, picked by the user's name
 * (risk1 to risk5), and then passes or closes that check. loginAs goes through the game box when
 * it is installed and through the web page otherwise. Each test then feeds the check dialog,
 * through its listener interfaces or its views, the answer LoginEndpoints kept (lastCaptcha,
 * lastPictureCode, lastSmsCode). The Result that reaches the login callback lands in answer, which
 * a test sets back to null before each new login.
 */
package cn.m4399.operate.account;

import static cn.m4399.operate.account.LoginKit.await;
import static cn.m4399.operate.account.LoginKit.awaitDialog;
import static cn.m4399.operate.account.LoginKit.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.EditText;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.account.verify.BlockVerifyLayout;
import cn.m4399.operate.account.verify.ClickVerifyLayout;
import cn.m4399.operate.account.verify.SmsVerifyDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import local.server.LoginEndpoints;

/** Each risk check the server asks for, passed or not, reaching the login (through the game box, or the web page). */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    /**
     * Started fresh for each test by LoginKit.startSdk.
     */
    private AppActivity game;
    /**
     * Set by the login callback; null until the login ends, so tests poll it.
     */
    private Result<UserModel> answer;

    @Before
    public void setUp() throws Exception {
        game = LoginKit.startSdk();
        // With the game box on the phone, loginAs answers through it as uid 555 unless a test
        // removes the package first.
        LoginKit.installGameBox();
    }

    /** Logs in as name through the game box, or the web page without one; the server asks for the check its name says. */
    private Dialog loginAs(String name) throws Exception {
        AccountHelper.loginWithCallback(game, 0, r -> answer = r);
        click(awaitDialog(AgreementDialog.class), "Agree");
        if (Checks.isGameCenterInstalled()) LoginKit.gameBoxAnswers("555", name); else LoginKit.loginOnWebPage(name);
        // Any check dialog counts: the wait matches on "Verify" in the class's simple name, not on
        // one exact type.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getClass().getSimpleName().contains("Verify"));
        return ShadowDialog.getLatestDialog();
    }

    private void assertLoggedIn() throws InterruptedException {
        await(() -> answer != null);
        assertTrue(answer.isSuccess());
        // 555 is the uid that loginAs hands to gameBoxAnswers.
        assertEquals("555", answer.getData().uid);
    }

    @Test
    public void sliderWrongPlaceRetriesRightPlaceLogsIn() throws Exception {
        Dialog dialog = loginAs("risk2");
        BlockVerifyLayout.VerifyListener slider = (BlockVerifyLayout.VerifyListener) dialog;
        // For the slider, lastCaptcha is an Integer, the place of the hole; waiting for the
        // picture to show means the dialog holds that same captcha.
        await(() -> LoginEndpoints.lastCaptcha() instanceof Integer && shown(dialog, "m4399_seek_captcha_view"));
        int hole = (Integer) LoginEndpoints.lastCaptcha();
        // Always 100 off the hole: a hole at 350 gets 250, one at 120 gets 220.
        slider.onSeekEnd(hole > 300 ? hole - 100 : hole + 100);
        // A wrong place makes the client fetch a new captcha, so this waits for a value other than
        // the old hole, shown again.
        await(() -> LoginEndpoints.lastCaptcha() instanceof Integer && (Integer) LoginEndpoints.lastCaptcha() != hole
                && shown(dialog, "m4399_seek_captcha_view"));
        // A failed slide neither ends the login nor closes the dialog.
        assertTrue(answer == null && dialog.isShowing());

        // The new hole's place passes the check.
        slider.onSeekEnd((Integer) LoginEndpoints.lastCaptcha());
        assertLoggedIn();
    }

    /** A captcha's picture shows once the client holds it (hidden while one loads). */
    private static boolean shown(Dialog dialog, String picture) {
        // Every id named here must exist in the dialog's layout, or findViewById returns null and
        // this throws.
        return dialog.findViewById(ResUtils.getIdRes(picture)).getVisibility() == android.view.View.VISIBLE;
    }

    @Test
    public void clickCheckClosedFailsTheLoginThenPassedLogsIn() throws Exception {
        Dialog dialog = loginAs("risk3");
        // Closing the check ends the login as a failure, not as a retry.
        dialog.findViewById(ResUtils.getIdRes("m4399_nav_close")).performClick();
        await(() -> answer != null);
        assertFalse(answer.isSuccess());

        answer = null;
        // The same name makes the server ask for the same click check again.
        Dialog again = loginAs("risk3");
        // For the click check, lastCaptcha is an int[][] of points, each an x and a y.
        await(() -> LoginEndpoints.lastCaptcha() instanceof int[][] && shown(again, "m4399_click_captcha_view"));
        List<Pair<Integer, Integer>> taps = new ArrayList<>();
        for (int[] point : (int[][]) LoginEndpoints.lastCaptcha()) {
            taps.add(new Pair<>(point[0], point[1]));
        }
        ((ClickVerifyLayout.ClickListener) again).onPointsSelected(taps);
        assertLoggedIn();
    }

    /** On the web page too: a closed check gives code 25 and no user; a passed one logs in, and the server keeps the name. */
    @Test
    public void webLoginCheckClosedFailsPassedLogsInUnderItsName() throws Exception {
        // Without the package, loginAs takes the web page branch.
        Shadows.shadowOf(game.getPackageManager()).removePackage("com.m4399.gamecenter");
        loginAs("risk3").findViewById(ResUtils.getIdRes("m4399_nav_close")).performClick();
        await(() -> answer != null);
        assertEquals(25, answer.getCode());
        // The failed check leaves no logged-in user behind.
        assertFalse(SdkProvider.getInstance().getUser().isValid());

        answer = null;
        Dialog slider = loginAs("risk2");
        await(() -> LoginEndpoints.lastCaptcha() instanceof Integer && shown(slider, "m4399_seek_captcha_view"));
        ((BlockVerifyLayout.VerifyListener) slider).onSeekEnd((Integer) LoginEndpoints.lastCaptcha());
        // This waits for a success, not just any answer, before the next step reuses answer.
        await(() -> answer != null && answer.isSuccess());
        answer = null;
        // Refreshing the user asks the protocol notice once; its answer shows the name the server
        // kept for this user.
        AccountHelper.refreshUserModel(game, SdkProvider.getInstance().getUser(), 0, r -> answer = r);
        click(awaitDialog(BaseDialog.class), "Agree");
        await(() -> answer != null);
        assertEquals("risk2", answer.getData().name);
    }

    @Test
    public void smsCodeLogsIn() throws Exception {
        Dialog dialog = loginAs("risk1");
        ((EditText) dialog.findViewById(ResUtils.getIdRes("m4399_sms_verify_phone_number"))).setText("13800000000");
        click(dialog, "Get code");
        SmsVerifyDialog picture = awaitDialog(SmsVerifyDialog.class);
        // The picture code exists once the server has made it; the picture shows once the client
        // has loaded it.
        await(() -> LoginEndpoints.lastPictureCode() != null && shown(picture, "m4399_ope_sms_verify_pic_view"));
        ((EditText) picture.findViewById(ResUtils.getIdRes("m4399_ope_sms_verify_dialog_editor"))).setText(LoginEndpoints.lastPictureCode());
        click(picture, "OK");
        // OK with the right picture code makes the server send the SMS code and closes the picture
        // dialog.
        await(() -> LoginEndpoints.lastSmsCode() != null && !picture.isShowing());
        ((EditText) dialog.findViewById(ResUtils.getIdRes("m4399_sms_verify_sms_code"))).setText(LoginEndpoints.lastSmsCode());
        click(dialog, "Verify");
        assertLoggedIn();
    }

    @Test
    public void webCheckPassedLogsIn() throws Exception {
        Dialog dialog = loginAs("risk4");
        // The check runs on a web page inside the dialog.
        WebView web = first(dialog.getWindow().getDecorView());
        // The page reports its result through the bridge registered under this name.
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("SmJsInterface");
        java.lang.reflect.Method onSuccess = bridge.getClass().getMethod("onSuccess", String.class);
        onSuccess.setAccessible(true); // the page calls it through the bridge; the class is not public
        // The JSON a passing page would send.
        onSuccess.invoke(bridge, "{\"pass\":true,\"rid\":\"r1\"}");
        assertLoggedIn();
    }

    @Test
    public void exitCheckFailsTheLogin() throws Exception {
        AccountHelper.loginWithCallback(game, 0, r -> answer = r);
        click(awaitDialog(AgreementDialog.class), "Agree");
        // risk5 is answered through the game box with no check dialog to wait for; the login fails
        // with code 25.
        LoginKit.gameBoxAnswers("555", "risk5");
        await(() -> answer != null);
        assertFalse(answer.isSuccess());
        assertEquals(25, answer.getCode());
    }

    /**
     * Depth first, in child order: the first WebView under root, or null if there is none.
     */
    private static WebView first(android.view.View root) {
        if (root instanceof WebView) return (WebView) root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            WebView found = first(((android.view.ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
