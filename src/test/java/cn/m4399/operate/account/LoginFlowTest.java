package cn.m4399.operate.account;

import static cn.m4399.operate.account.LoginKit.await;
import static cn.m4399.operate.account.LoginKit.awaitDialog;
import static cn.m4399.operate.account.LoginKit.click;
import static cn.m4399.operate.account.LoginKit.find;
import static cn.m4399.operate.account.LoginKit.loginOnWebPage;
import static cn.m4399.operate.account.LoginKit.received;
import static cn.m4399.operate.account.LoginKit.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.account.carrier.AccountManager;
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

    /**
     * Login shows the agreement, tries the one-key login (switched on, the sdk block's app
     * id its client id), which stops at its config request (the base URL is blank, so it is never
     * sent), then the web login page; the game hears the login.
     */
    @Test
    public void gameLoginAgreesTriesOneKeyAndLogsInOnTheWebPage() throws Exception {
        int before = LoginKit.heard;
        login("ann");
        assertEquals(before + 1, LoginKit.heard);
        assertEquals("ann", SdkProvider.getInstance().getUser().name);
        assertTrue(received("protocol-agree.html"));
        assertTrue(AccountHistory.loadAccounts().startsWith("ann"));
        assertEquals("onekey-login-test", AccountManager.getInstance().getAppId());
        assertFalse(received("passport-config.html"));
    }

    /** Routing by the oauth answer: a logged-in user's state logs in at once, under its name, without a page. */
    @Test
    public void windowAnswerWithUserCompletesAtOnce() throws Exception {
        String uid = login("dan").uid;
        AccountHelper.loginWithCallback(game, 0, this::answer);
        click(awaitDialog(AgreementDialog.class), "Agree");

        await(() -> answer != null);
        assertTrue(answer.isSuccess());
        assertEquals(16, answer.getCode());
        assertEquals(uid, answer.getData().uid);
        assertEquals("dan", answer.getData().name);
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

    /** A saved user logs in after the protocol notice is agreed; the next time it is not asked. */
    @Test
    public void savedUserLoginAsksTheProtocolOnce() throws Exception {
        UserModel saved = login("eve");
        AccountHelper.refreshUserModel(game, saved, 0, this::answer);
        click(awaitDialog(BaseDialog.class), "Agree");
        await(() -> answer != null);
        assertTrue(answer.isSuccess());
        assertEquals(saved.uid, SdkProvider.getInstance().getUser().uid);

        answer = null;
        AccountHelper.refreshUserModel(game, saved, 0, this::answer);
        await(() -> answer != null);
        assertTrue(answer.isSuccess());
        assertEquals(1, LoginKit.count("protocol-notice.html"));
    }

    /** Refusing the protocol notice logs out and shows the "please log in" dialog. */
    @Test
    public void refusedProtocolLogsOutToTheInterceptDialog() throws Exception {
        AccountHelper.refreshUserModel(game, login("fay"), 0, this::answer);
        click(awaitDialog(BaseDialog.class), "Disagree");

        await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Log in to go on playing.") != null);
        assertTrue(received("oauth-out.html"));
        assertNull(answer);
        assertFalse(SdkProvider.getInstance().getUser().isValid());
    }

    /** Switch account and switch user open the login page titled for the switch. */
    @Test
    public void switchAccountAndSwitchUserLogInAgain() throws Exception {
        login("amy");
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
        assertTrue(AccountHistory.loadAccounts().startsWith("cat,bob,amy"));
    }

    /** The game's logout tells the server, forgets the user and shows the intercept, which leads back to login. */
    @Test
    public void logoutShowsInterceptThatLeadsToLogin() throws Exception {
        login("gus");
        SdkHolder.getInstance().logout();

        Dialog intercept = awaitDialog(BaseDialog.class);
        await(() -> received("oauth-out.html"));
        assertFalse(SdkProvider.getInstance().getUser().isValid());
        click(intercept, "Log in");
        awaitDialog(AgreementDialog.class);
    }

    /** With the game box installed (the server turns its OAuth on), its answer logs the user in. */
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

    /** A game box answer that is neither OK nor a cancel ends the login as a failure and closes its page. */
    @Test
    public void gameBoxOtherAnswerEndsTheLoginAsAFailure() throws Exception {
        LoginKit.installGameBox();
        AccountHelper.loginWithCallback(game, 0, this::answer);
        click(awaitDialog(AgreementDialog.class), "Agree");
        Activity page = LoginKit.awaitPage(GameBoxFragment.class.getName());
        Intent asked = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(page).receiveResult(asked, Activity.RESULT_FIRST_USER, new Intent());

        await(() -> answer != null);
        assertFalse(answer.isSuccess());
        assertEquals(25, answer.getCode());
        assertTrue(page.isFinishing());
    }
}
