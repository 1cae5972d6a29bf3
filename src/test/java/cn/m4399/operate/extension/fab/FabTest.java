/*
 * Tests the floating ball the SDK shows over the game after login. It covers the close tip,
 * server-driven tips and the red dot, and the user centre a tap opens with the pages its
 * JavaScript bridge opens. It also covers hiding by long press with the saved hide-at-start
 * choice, docking on release, return after an SDK page closes, and how hide reasons combine. Each
 * test starts the SDK and logs in a fresh user, drives the ball through FabManager and reads its
 * private fab and window fields by reflection; tearDown logs out. run and await are static so
 * other tests use them to pass time.
 */
package cn.m4399.operate.extension.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;


import local.server.FabEndpoints;
import local.server.RechargeEndpoints;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SdkExample;
import org.cocos2dx.javascript.VIVOManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.OperateBootstrap;
import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.extension.index.CouponVerifyDialog;
import cn.m4399.operate.extension.index.InfoCenterDialog;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.ResUtils;

@RunWith(RobolectricTestRunner.class)
public class FabTest {
    private Activity game;
    private FabManager manager;

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of running ready tasks without moving the clock, each with a 20 ms real
        // sleep, so about ten seconds before failing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            run(Duration.ZERO);
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Runs the main looper for the given time in frames of at most 16 ms, stopping at each task's
     * time. The ball's scroller posts itself again each frame until its animation time is up, as
     * on a device, so idle() and idleFor(), which never move the clock between those posts, would
     * not end.
     */
    public static void run(Duration time) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The end is fixed up front from the shadow clock, so the loop ends as soon as the steps
        // below have moved the clock that far.
        long end = SystemClock.uptimeMillis() + time.toMillis();
        while (true) {
            // At most 50 ready tasks per frame, so a task that posts itself with no delay can't
            // hold the loop in one frame.
            for (int i = 0; i < 50 && !looper.isIdle(); i++) looper.runOneTask();
            long now = SystemClock.uptimeMillis();
            // Checked after the tasks run, so run(Duration.ZERO) runs the ready tasks once and
            // moves no time.
            if (now >= end) return;
            // A next time not after now makes the step fall back to 16 ms.
            long next = looper.getNextScheduledTaskTime().toMillis();
            // With 40 ms left and the next task 5 ms away the clock moves 5 ms; with 10 ms left
            // and the next task 100 ms away it moves 10.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(Math.min(16, end - now), next > now ? next - now : 16)));
        }
    }

    /**
     * The game started, then a user logged in on the login page: the game's activity is paused
     * while the page shows and resumed when it ends, as on a device.
     */
    public static AppActivity startAndLogin(String name) throws Exception {
        AppActivity game = LoginKit.startSdk();
        // The login call shows a dialog with Agree, which must be clicked before the web page
        // login.
        VIVOManager.login();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && LoginKit.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree") != null);
        LoginKit.click(ShadowDialog.getLatestDialog(), "Agree");
        LoginKit.loginOnWebPage(name);
        // Waits on the SDK's user rather than on any page.
        await(() -> SdkProvider.getInstance().getUser().isValid());
        LoginKit.closeFinishedPages();
        return game;
    }

    /** The SDK's statics and the server outlive a test: each test logs in its own user. */
    private static int nextUser = 1;

    @Before
    public void setUp() throws Exception {
        // fab1, fab2 and so on, one name for each test.
        game = startAndLogin("fab" + nextUser++);
        // Taken after login; the tests drive the ball only through it.
        manager = SdkProvider.getInstance().getFabController();
    }

    @After
    public void tearDown() {
        // Logs out so the next test's login starts with no user.
        LoginKit.logout();
    }

    private FloatWindow ball() {
        // The manager's private fab field, then that button's private window field; renaming
        // either breaks these tests only at run time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "fab"), "window");
    }

    private static String tipText() {
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Empty rather than null when no tip shows, so comparisons never meet null.
        if (tip == null || !tip.isShowing()) return "";
        View content = tip.getContentView();
        return ((TextView) content.findViewById(ResUtils.getIdRes("m4399_ope_id_fab_tip_content"))).getText().toString();
    }

    private static WebView nativeWebView(Dialog dialog) {
        // The dialog's WebView, on which the pages' JavaScript bridges are registered.
        return dialog.findViewById(ResUtils.getIdRes("m4399_native_webview"));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event goes to the manager's dispatchTouch, not to a view, with down time and event
        // time both now.
        manager.dispatchTouch(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Ten even moves then the release: from (5, 5) to (105, 5) the moves land at x 15, 25, up
        // to 105.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
        // One second of frames lets the ball's scroller finish.
        run(Duration.ofSeconds(1));
    }

    @Test
    public void loginShowsTheBallWithItsCloseTipAndLogoutHidesIt() throws Exception {
        assertTrue(manager.isFabShowing());
        // The ball belongs to the game's activity, matched by the hash the button keeps.
        assertEquals(game.hashCode(), ((FloatingButton) ReflectionHelpers.getField(manager, "fab")).getHostHash());
        assertTrue(ball().getParent() != null || ball().getLayoutParams() instanceof WindowManager.LayoutParams);
        assertEquals(ResUtils.getString(ResUtils.getStringId("m4399_ope_fab_close_prompt_content")), tipText());

        OperateBootstrap.refreshAccount();
        assertFalse(manager.isFabShowing());
    }

    @Test
    public void theServerTurnsIntoTipsAndTheRedDot() throws Exception {
        // Red dot, coupon, recommendation, then the new reply: the last tip is the reply's. The
        // coupon tip's link opens the coupon centre's page.
        String coupon = ResUtils.getFormattedString(ResUtils.getStringId("m4399_ope_fab_delay_prompt"), 2);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Bounded at 1000 rounds; the tip is read after every single task because a fuller run
        // would show later tips before the coupon's is compared.
        for (int i = 0; i < 1000 && !coupon.equals(tipText()); i++) {
            // One task at a time: the next tips follow the coupon's at once.
            if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
        }
        assertEquals(coupon, tipText());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(ResUtils.getIdRes("m4399_ope_id_fab_tip_link")).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof UserCenterDialog);
        AlWebView centre = ShadowDialog.getLatestDialog().findViewById(ResUtils.getIdRes("m4399_webview_parent"));
        // The coupon tip's link opened the user centre on its coupon page.
        assertTrue(centre.getEntryUrl().contains("/uc/coupon.html"));
        String reply = ResUtils.getString(ResUtils.getStringId("m4399_ope_fab_msg_prompt"));
        await(() -> reply.equals(tipText()));
        // The red dot is on once the reply's tip shows.
        assertTrue(ball().hasRedDot());

        // The reply's tip is now the latest popup; its link opens the info centre and clears the
        // dot.
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tip.getContentView().findViewById(ResUtils.getIdRes("m4399_ope_id_fab_tip_link")).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof InfoCenterDialog);
        AlWebView page = ShadowDialog.getLatestDialog().findViewById(ResUtils.getIdRes("m4399_webview_parent"));
        assertTrue(page.getEntryUrl().contains("/uc/complaintList.html"));
        assertFalse(ball().hasRedDot());
    }

    @Test
    public void aTapOpensTheUserCenterAndItsPageTalksBack() throws Exception {
        // Five pixels inside the ball's top-left corner; down and up at the same point make a tap.
        int[] at = {ball().getScreenX() + 5, ball().getScreenY() + 5};
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        await(() -> ShadowDialog.getLatestDialog() instanceof UserCenterDialog);
        Dialog center = ShadowDialog.getLatestDialog();
        assertTrue(center.isShowing());
        // The ball hides while the centre shows and returns when it closes.
        assertFalse(manager.isFabShowing());
        AlWebView page = center.findViewById(ResUtils.getIdRes("m4399_webview_parent"));
        assertTrue(page.getEntryUrl().contains("/uc/index.html"));

        // The bridge the centre's page calls as opeNativeApi; the test calls it directly as the
        // page would.
        UserCenterJsInterface js = (UserCenterJsInterface) shadowOf(nativeWebView(center)).getJavascriptInterface("opeNativeApi");
        js.openInfoCenter("https://api.example/uc/infoCenter.html");
        await(() -> ShadowDialog.getLatestDialog() instanceof InfoCenterDialog);
        js.openVice("https://api.example/uc/vice.html");
        await(() -> ShadowDialog.getLatestDialog() instanceof ViceDialog);

        // A coupon asks for a phone: the binding page answers bound, and both close.
        js.verifyCoupon("Coupon", "Bind a phone first", "Bind", "13800000000");
        await(() -> ShadowDialog.getLatestDialog() instanceof CouponVerifyDialog);
        Dialog verify = ShadowDialog.getLatestDialog();
        verify.findViewById(ResUtils.getIdRes("m4399_ope_id_btn_coupon_verify_confirm")).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof BindPhoneFullScreenDialog);
        Object bind = shadowOf(nativeWebView(ShadowDialog.getLatestDialog())).getJavascriptInterface("bindPhone");
        // getMethod finds only public methods; setAccessible lets the call through when the
        // declaring class itself is not public.
        java.lang.reflect.Method onResult = bind.getClass().getMethod("onResult", int.class);
        onResult.setAccessible(true);
        onResult.invoke(bind, 1);
        await(() -> !verify.isShowing());

        // close from the page ends the centre, which brings the ball back.
        js.close();
        await(() -> !center.isShowing());
        assertTrue(manager.isFabShowing());
    }

    @Test
    public void theHideDialogSavesTheChoiceAndTheBallStaysHiddenAtStart() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager lists no sensors unless given one; an accelerometer is
        // added before the guide shows.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Long press: the ball hides and the guide asks how.
        touch(MotionEvent.ACTION_DOWN, ball().getScreenX() + 5, ball().getScreenY() + 5);
        // A second held without release counts as the long press.
        run(Duration.ofSeconds(1));
        assertFalse(manager.isFabShowing());
        // The guide, whatever the login showed after it (its coupon popup).
        Dialog guide = ShadowDialog.getShownDialogs().stream().filter(HideFabDialog.class::isInstance).findFirst().get();
        // The guide's texts and pictures from conf, its animation the packaged GIF.
        assertEquals("Flip to hide: turn the device face down to hide the ball, face up to show it.",
                ((TextView) guide.findViewById(ResUtils.getIdRes("m4399_fab_hide_text_set_one"))).getText().toString());
        assertTrue(((TextView) guide.findViewById(ResUtils.getIdRes("m4399_fab_hide_text_set_two"))).getText().length() > 0);
        // Waits until the guide's first picture has been requested from the server.
        await(() -> LoginKit.received("/hide-guide/one.png"));
        game.getAssets().open(shadowOf(nativeWebView(guide)).getLastLoadDataWithBaseURL().data
                .replaceAll("(?s).*src=\"file:///android_asset/([^\"]*)\".*", "$1")).close();
        // Picks the second option, then the negative button closes the guide and keeps that
        // choice.
        guide.findViewById(ResUtils.getIdRes("m4399_ope_id_content_set_two_rl")).performClick();
        guide.findViewById(ResUtils.getIdRes("m4399_id_tv_negative")).performClick();
        assertFalse(guide.isShowing());
        assertTrue(HideFabDialog.isHideAtStart());

        // The next start of the game: the ball stays hidden.
        manager.showFab(FabManager.FabHideReason.ASSIST_HIDE_DIALOG);
        OperateBootstrap.refreshAccount();
        // Clears the button's static startChecked flag so the next login checks again, as at a
        // fresh start of the game.
        ReflectionHelpers.setStaticField(FloatingButton.class, "startChecked", false);
        game = startAndLogin("fab-again");
        assertFalse(manager.isFabShowing());
        // Shown again so the hide reason doesn't carry into later tests.
        manager.showFab(FabManager.FabHideReason.ASSIST_HIDE_DIALOG);
    }

    @Test
    public void releasedTheBallDocksToTheNearerEdge() throws Exception {
        FloatWindow ball = ball();
        // Docking puts x at 0 on the left and at width minus the ball's size on the right;
        // releases at two thirds and one third of the width fall clearly on either side.
        int width = ball.getScreenWidth(), size = ball.getViewSize();
        int y = ball.getScreenHeight() / 2;
        drag(ball.getScreenX() + 5, ball.getScreenY() + 5, width * 2 / 3, y);
        assertEquals(width - size, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
        drag(ball.getScreenX() + 5, ball.getScreenY() + 5, width / 3, y);
        assertEquals(0, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
    }

    /** The recharge page over the game takes the ball away; after Back it is over the game at its place again. */
    @Test
    public void theBallComesBackWhenAnSdkPageCloses() throws Exception {
        // Endpoints for the recharge flow, added to the server the login used.
        RechargeEndpoints.install(LoginKit.server);
        // Lets the ball's pending moves finish, so the place read is its final one.
        run(Duration.ofSeconds(2));
        int x = ball().getScreenX(), y = ball().getScreenY();
        SdkExample.recharge();
        Activity page = LoginKit.awaitPage(PayStatusFragment.class.getName());
        assertFalse(manager.isFabShowing());
        // Back ends the page; the ball must then be at the same x and y.
        page.onBackPressed();
        LoginKit.await(manager::isFabShowing);
        assertEquals(x, ball().getScreenX());
        assertEquals(y, ball().getScreenY());
    }

    @Test
    public void eachHideReasonShowsTheBallOnlyWhenTheOthersAllow() {
        // With two reasons set, clearing one isn't enough; the ball shows only after both are
        // cleared.
        manager.hideFab(FabManager.FabHideReason.USER_CENTER);
        manager.hideFab(FabManager.FabHideReason.FV);
        assertFalse(manager.isFabShowing());
        manager.showFab(FabManager.FabHideReason.FV);
        assertFalse(manager.isFabShowing());
        manager.showFab(FabManager.FabHideReason.USER_CENTER);
        assertTrue(manager.isFabShowing());

        // ANTI has no flag of its own; the hide dialog's reason blocks every other show.
        manager.hideFab(FabManager.FabHideReason.ANTI);
        assertTrue(manager.isFabShowing());
        manager.hideFab(FabManager.FabHideReason.ASSIST_HIDE_DIALOG);
        // Another reason's show is ignored while ASSIST_HIDE_DIALOG is set; only its own show
        // clears it.
        manager.showFab(FabManager.FabHideReason.ACCOUNT_SWITCH);
        assertFalse(manager.isFabShowing());
        manager.showFab(FabManager.FabHideReason.ASSIST_HIDE_DIALOG);
        assertTrue(manager.isFabShowing());
    }
}
