package cn.m4399.operate.account;

import static cn.m4399.operate.account.LoginKit.await;
import static cn.m4399.operate.account.LoginKit.awaitDialog;
import static cn.m4399.operate.account.LoginKit.awaitPage;
import static cn.m4399.operate.account.LoginKit.click;
import static cn.m4399.operate.account.LoginKit.find;
import static cn.m4399.operate.account.LoginKit.loginOnWebPage;
import static cn.m4399.operate.account.LoginKit.received;
import static cn.m4399.operate.account.LoginKit.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.junit.Before;
import org.cocos2dx.javascript.VIVOManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.m4399.operate.Item;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.util.Result;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private AppActivity game;
    private Result<UserModel> answer;

    @Before
    public void setUp() throws Exception {
        game = LoginKit.startSdk();
    }

    private void answer(Result<UserModel> r) {
        answer = r;
    }

    /** Job 1, 2: login shows the agreement, then the web login page; the game hears the login. */
    @Test
    public void gameLoginAgreesAndLogsInOnTheWebPage() throws Exception {
        int before = LoginKit.heard;
        VIVOManager.login();
        click(awaitDialog(AgreementDialog.class), "Agree");
        loginOnWebPage("ann");

        await(() -> LoginKit.heard > before);
        assertEquals(before + 1, LoginKit.heard);
        assertEquals("ann", SdkProvider.getInstance().getUser().name);
        assertTrue(received("protocol-agree.html"));
        assertTrue(AccountHistory.loadAccounts().startsWith("ann"));
    }

    /** Routing by the oauth answer: a saved user's state logs in at once, without a page. */
    @Test
    public void windowAnswerWithUserCompletesAtOnce() throws Exception {
        SdkProvider.getInstance().setUser(user("4242"));
        AccountHelper.loginWithCallback(game, 0, this::answer);
        click(awaitDialog(AgreementDialog.class), "Agree");

        await(() -> answer != null);
        assertTrue(answer.isSuccess());
        assertEquals(16, answer.getCode());
        assertEquals("4242", answer.getData().uid);
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Refusing the login agreement ends the login with code 24. */
    @Test
    public void refusedLoginAgreementEndsWith24() throws Exception {
        AccountHelper.loginWithCallback(game, 0, this::answer);
        click(awaitDialog(AgreementDialog.class), "Disagree");

        await(() -> answer != null);
        assertEquals(24, answer.getCode());
        assertFalse(answer.isSuccess());
    }

    /** Job 3: a saved user logs in after the protocol notice is agreed; the next time it is not asked. */
    @Test
    public void savedUserLoginAsksTheProtocolOnce() throws Exception {
        AccountHelper.refreshUserModel(game, user("5151"), 0, this::answer);
        click(awaitDialog(BaseDialog.class), "Agree");
        await(() -> answer != null);
        assertTrue(answer.isSuccess());
        assertEquals("5151", SdkProvider.getInstance().getUser().uid);

        answer = null;
        AccountHelper.refreshUserModel(game, user("5151"), 0, this::answer);
        await(() -> answer != null);
        assertTrue(answer.isSuccess());
        assertEquals(1, LoginKit.count("protocol-notice.html"));
    }

    /** Refusing the protocol notice logs out and shows the "please log in" dialog. */
    @Test
    public void refusedProtocolLogsOutToTheInterceptDialog() throws Exception {
        AccountHelper.refreshUserModel(game, user("6161"), 0, this::answer);
        click(awaitDialog(BaseDialog.class), "Disagree");

        await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Log in to go on playing.") != null);
        assertTrue(received("oauth-out.html"));
        assertNull(answer);
        assertFalse(SdkProvider.getInstance().getUser().isValid());
    }

    /** Job 4: switch account and switch user open the login page titled for the switch. */
    @Test
    public void switchAccountAndSwitchUserLogInAgain() throws Exception {
        SdkProvider.getInstance().setUser(user("7171"));
        AccountHelper.loginAndVerify(game, 0, this::answer, r -> { });
        click(awaitDialog(AgreementDialog.class), "Agree");
        loginOnWebPage("bob");
        await(() -> answer != null);
        assertTrue(answer.isSuccess());
        assertEquals("bob", answer.getData().name);

        answer = null;
        AccountHelper.loginWithProtocolPrompt(game, 0, this::answer);
        click(awaitDialog(AgreementDialog.class), "Agree");
        loginOnWebPage("cat");
        await(() -> answer != null);
        assertEquals("cat", SdkProvider.getInstance().getUser().name);
        assertTrue(AccountHistory.loadAccounts().startsWith("cat,bob"));
    }

    /** Job 5: the game's logout tells the server, forgets the user and leads back to login. */
    @Test
    public void logoutShowsInterceptThatLeadsToLogin() throws Exception {
        SdkProvider.getInstance().setUser(user("8181"));
        SdkHolder.getInstance().logout();

        Dialog intercept = awaitDialog(BaseDialog.class);
        await(() -> received("oauth-out.html"));
        assertFalse(SdkProvider.getInstance().getUser().isValid());
        click(intercept, "Log in");
        awaitDialog(AgreementDialog.class);
    }

    /** Job 6: kick-out codes: 104 logs out and shows the exit dialog, 607 logs out with a toast, 500 nothing. */
    @Test
    public void kickOutCodes() throws Exception {
        SdkProvider.getInstance().setUser(user("9191"));
        AccountHelper.handleLoginCode(game, 500, "ignored", null);
        assertTrue(SdkProvider.getInstance().getUser().isValid());

        AccountHelper.handleLoginCode(game, 607, "Signed in elsewhere", null);
        await(() -> !SdkProvider.getInstance().getUser().isValid());
        assertEquals("Signed in elsewhere", ShadowToast.getTextOfLatestToast());

        SdkProvider.getInstance().setUser(user("9191"));
        AccountHelper.handleLoginCode(game, 104, "Account closed", new JSONArray("[{\"name\":\"Quit\"}]"));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertNotNull(find(exit.getWindow().getDecorView(), "Quit"));
        await(() -> !SdkProvider.getInstance().getUser().isValid());
    }

    /** Job 8: with the game box installed and its OAuth on, its answer logs the user in. */
    @Test
    public void gameBoxOauthAnswerLogsIn() throws Exception {
        LoginKit.installGameBox();
        AccountHelper.loginWithCallback(game, 0, this::answer);
        click(awaitDialog(AgreementDialog.class), "Agree");
        LoginKit.gameBoxAnswers("777", "gina");

        await(() -> answer != null);
        assertTrue(answer.isSuccess());
        assertEquals("777", answer.getData().uid);
    }

    /** Job 9: the chooser lists the phone's accounts, the latest first; closing it cancels. */
    @Test
    public void accountChooserListsAccounts() throws Exception {
        AccountChoiceDialog chooser = new AccountChoiceDialog(game, "138****0000", Arrays.asList(
                new Item("1", "first", "", "", ""), new Item("2", "second", "", "", "")));
        boolean[] cancelled = new boolean[1];
        chooser.setOnCancelListener(d -> cancelled[0] = true);
        chooser.show();
        await(() -> find(chooser.getWindow().getDecorView(), "second") != null);
        assertNotNull(find(chooser.getWindow().getDecorView(), "first"));
        chooser.findViewById(cn.m4399.operate.util.ResUtils.getIdRes("m4399_ope_id_iv_close")).performClick();
        await(() -> cancelled[0]);
    }
}
