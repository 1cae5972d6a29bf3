package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import local.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.storage.PrefUtil;
import cn.m4399.operate.extension.fab.FabTest;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    private LocalServer server;
    private Activity game;
    /** The coupon popup that the login shows. */
    private Dialog notice;

    @Rule
    public TestName test = new TestName();

    @Before
    public void setUp() throws Exception {
        // A user of its own: an earlier test's "don't show again" stays in the SDK's prefs.
        game = TestSdk.startAndLogin(test.getMethodName());
        notice = ShadowDialog.getLatestDialog();
        server = LocalServer.start();
        // The SDK's context (so its prefs) is process-wide and outlives a test: start without the
        // coupon connects an earlier test cached.
        PrefUtil.remove(CouponManager.getInstance().getConnectsKey());
    }

    @After
    public void tearDown() {
        LoginKit.logout();
    }

    private int count(String path) {
        int n = 0;
        for (LocalServer.Request r : server.received()) {
            if ((r.host + r.path).endsWith(path)) n++;
        }
        return n;
    }

    private LocalServer.Request last(String path) {
        LocalServer.Request last = null;
        for (LocalServer.Request r : server.received()) {
            if (r.path.endsWith(path)) last = r;
        }
        return last;
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResUtils.getIdRes(id))).getText().toString();
    }

    /** The VIP upgrade dialog, once it shows. */
    private static Dialog vipDialog() throws Exception {
        RechargeTest.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(ResUtils.getIdRes("m4399_ope_vip_upgrade_dialog_tv_title")) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void afterLoginThePopupLeadsToTheCouponsAndTheVipNotice() throws Exception {
        int popups = count("gbcoupon-popup.html");
        // "Don't show again", then close.
        notice.findViewById(ResUtils.getIdRes("m4399_ope_id_cb_select_container")).performClick();
        notice.dismiss();
        // The user's VIP notice, with the empty connects; closing it leads to the coupons.
        Dialog first = vipDialog();
        first.findViewById(ResUtils.getIdRes("m4399_ope_vip_upgrade_iv_close")).performClick();
        RechargeTest.await(() -> count("gbcoupon-popup.html") > popups && ShadowDialog.getLatestDialog() != first);
        Dialog coupons = ShadowDialog.getLatestDialog();
        assertTrue(coupons.isShowing());
        assertEquals("New coupons", text(coupons, "m4399_ope_id_tv_coupon_dialog_title"));
        coupons.dismiss();

        // Marked: no popup again; the VIP notice comes with the cached connects instead.
        int notices = count("boxVip-notice.html");
        CouponPopupManager.getInstance().show();
        RechargeTest.await(() -> count("boxVip-notice.html") > notices);
        RechargeTest.await(() -> ShadowDialog.getLatestDialog() != coupons);
        Dialog vip = ShadowDialog.getLatestDialog();
        assertFalse(vip instanceof NoticeDialog);
        assertEquals("VIP upgraded", text(vip, "m4399_ope_vip_upgrade_dialog_tv_title"));
        assertTrue(last("boxVip-notice.html").param("connects").contains(cn.m4399.operate.provider.SdkProvider.getInstance().getUser().uid));
    }

    @Test
    public void theCouponCentreOpensFromTheCouponPopup() throws Exception {
        new VipNoticeManager().fetchNotice();
        // The user's VIP notice comes first, even with empty connects; closing it leads to the popup.
        vipDialog().findViewById(ResUtils.getIdRes("m4399_ope_vip_upgrade_iv_close")).performClick();
        RechargeTest.await(() -> count("gbcoupon-popup.html") > 0 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(ResUtils.getIdRes("m4399_ope_id_btn_coupon_get")) != null);
        Dialog coupons = ShadowDialog.getLatestDialog();
        coupons.findViewById(ResUtils.getIdRes("m4399_ope_id_btn_coupon_get")).performClick();
        FabTest.run(Duration.ZERO);
        assertFalse(coupons.isShowing());
        assertNotSame(coupons, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Closing the centre turns the coupon popups, off while it is open, back on.
        ShadowDialog.getLatestDialog().cancel();
        FabTest.run(Duration.ZERO);
    }

    @Test
    public void theVipNoticeIsFetchedOnTheServersSchedule() throws Exception {
        final String label = "m.sdkapi.example/openapiv2/label-index.html";
        final int labels = count(label);
        new VipNoticeManager().requestNotice(game);
        RechargeTest.await(() -> count(label) == labels + 1);
        // The schedule is posted once the answer has reached the main looper.
        long asked = SystemClock.uptimeMillis();
        RechargeTest.await(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= asked + 300_000);
        int before = count("boxVip-notice.html");
        FabTest.run(Duration.ofSeconds(59));
        assertEquals(before, count("boxVip-notice.html"));
        FabTest.run(Duration.ofSeconds(1));
        RechargeTest.await(() -> count("boxVip-notice.html") == before + 1);
        assertEquals(null, last("boxVip-notice.html").param("connects"));
        // The user's notice shows at the first time, and the cycle fetches no more.
        assertEquals("VIP upgraded", text(vipDialog(), "m4399_ope_vip_upgrade_dialog_tv_title"));

        // Throttled until the last entry of the cycle.
        new VipNoticeManager().requestNotice(game);
        FabTest.run(Duration.ofSeconds(240));
        assertEquals(labels + 1, count(label));
        new VipNoticeManager().requestNotice(game);
        RechargeTest.await(() -> count(label) == labels + 2);
        assertEquals(before + 1, count("boxVip-notice.html"));
    }

    @Test
    public void aScheduleAnswerWithoutACycleLetsTheNoticeBeAskedAgain() throws Exception {
        // As in a new process: a schedule an earlier test left unfinished keeps the throttle on.
        ReflectionHelpers.setStaticField(VipNoticeManager.class, "throttled", false);
        // The label answered without its cycle.
        server.handle("m.sdkapi.example", "/openapiv2/label-index.html", r -> "{\"code\":404,\"message\":\"no label\"}");
        final String label = "m.sdkapi.example/openapiv2/label-index.html";
        final int labels = count(label);
        new VipNoticeManager().requestNotice(game);
        RechargeTest.await(() -> count(label) == labels + 1);
        // No schedule is posted; once the answer is in, the next ask goes out.
        RechargeTest.await(() -> {
            new VipNoticeManager().requestNotice(game);
            return count(label) > labels + 1;
        });
        // That answer, too, lifts the throttle, so no schedule is left for a later test.
        RechargeTest.await(() -> !ReflectionHelpers.<Boolean>getStaticField(VipNoticeManager.class, "throttled"));
    }
}
