/*
 * Runs the game's recharge through PayManager against the local server and checks the recharge
 * page, the order request, the result page and what the game's callback hears. Each test logs a
 * user in through TestSdk, calls recharge to capture the activity intent the game starts, builds
 * that page by hand, picks a channel and waits for the result page. Every callback is recorded in
 * heard as "success code message", and the request parameters are read back with lastTo. await
 * moves the FabTest clock while it polls, and the user is logged out after each test.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import local.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.time.Duration;

import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.order.history.OrderRecord;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.extension.fab.FabTest;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private LocalServer server;
    private Activity game;
    /**
     * Callback results in arrival order, each formatted as "success code message", for example
     * "false 1 ..." for an unpaid order.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        game = TestSdk.startAndLogin();
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        LoginKit.logout();
    }

    /**
     * Checks done before moving the clock, so a condition that already holds returns at once;
     * otherwise it loops up to 500 times, running due tasks with a zero-length FabTest step and
     * sleeping 20 ms, about 10 seconds in all. The assignment in the loop condition keeps the
     * result of the last check, and the assert fails with "timed out" if that result is false.
     * ReportsTest uses this method too.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; !(ok = done.getAsBoolean()) && i < 500; i++) {
            FabTest.run(Duration.ZERO);
            Thread.sleep(20);
        }
        assertTrue("timed out", ok);
    }

    /**
     * The result is cast to whatever view type the caller expects, so a wrong type shows up as a
     * ClassCastException at the call site.
     */
    static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(ResUtils.getIdRes(id));
    }

    /**
     * Scans every received request and keeps the last one whose path ends with path, or null if
     * there is none.
     */
    private LocalServer.Request lastTo(String path) {
        LocalServer.Request last = null;
        for (LocalServer.Request r : server.received()) {
            if (r.path.endsWith(path)) last = r;
        }
        return last;
    }

    /** The game's recharge, up to the recharge page it opens. */
    private Activity recharge(int money) throws Exception {
        // The order is derived from money: 6 gives mark "mark-6" and commodity "60 coins".
        PayManager.getInstance().recharge(game, new PayOrder(money, "mark-" + money, money * 10 + " coins"),
                (success, code, message) -> heard.add(success + " " + code + " " + message));
        Intent[] started = new Intent[1];
        // Stops when the callback has already answered, meaning recharge ended without a page, or
        // when the game has started an activity; the assignment inside the condition captures that
        // intent.
        await(() -> heard.size() > 0 || (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        // If the callback answered first, the failure message shows what it heard.
        assertNotNull("no recharge page: " + heard, started[0]);
        // The ball has slid to its edge (setup idles the looper, which its scroller would hold).
        FabTest.run(Duration.ofSeconds(2));
        // Robolectric does not launch started activities on its own, so the page is built from the
        // captured intent.
        Activity page = Robolectric.buildActivity(RechargeActivity.class, started[0]).setup().get();
        FabTest.run(Duration.ZERO);
        return page;
    }

    private void pay(Activity page, int channel) throws Exception {
        ListView channels = view(page, "m4399_ope_pay_order_channels");
        // The click passes position and id as the same index; no row view is needed.
        channels.performItemClick(null, channel, channel);
    }

    /** The subject of the result page, once the inquiry has answered. */
    private TextView subject(Activity page) throws Exception {
        // The processing subject is shown while the inquiry is pending; the wait ends once the
        // subject view exists and shows any other text.
        String waiting = ResUtils.getString(ResUtils.getStringId("m4399_ope_pay_status_processing_subject"));
        await(() -> {
            TextView subject = page.findViewById(ResUtils.getIdRes("m4399_ope_pay_status_tv_subject"));
            return subject != null && !waiting.contentEquals(subject.getText());
        });
        return view(page, "m4399_ope_pay_status_tv_subject");
    }

    @Test
    public void rechargeMakesTheOrderAndTheGameHearsItUnpaid() throws Exception {
        Activity page = recharge(6);
        ListView channels = view(page, "m4399_ope_pay_order_channels");
        // The valid channels only, in their configured order.
        assertEquals(3, channels.getCount());
        assertEquals("Alipay", channels.getItemAtPosition(0).toString());
        assertEquals("WeChat Pay", channels.getItemAtPosition(1).toString());
        // Commodity and money come from the order passed to recharge: 6 yields "60 coins" and "6
        // yuan".
        assertEquals("60 coins", ((TextView) view(page, "m4399_ope_pay_order_commodity")).getText().toString());
        assertEquals("6 yuan", ((TextView) view(page, "m4399_ope_pay_order_money")).getText().toString());

        pay(page, 0);
        assertEquals("Not paid", subject(page).getText().toString());
        // The order request must carry the money, the chosen channel's code and the mark.
        LocalServer.Request order = lastTo("pay-order.html");
        assertEquals("6", order.param("money"));
        assertEquals("alipay", order.param("channel"));
        assertEquals("mark-6", order.param("mark"));

        view(page, "m4399_ope_pay_status_btn_close").performClick();
        // Closing the result page calls back exactly once, with code 1 and a message about the
        // order.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0), heard.get(0).startsWith("false 1 The order"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPaidOrderShowsTheSuccessPage() throws Exception {
        // The one place that pays: the test answers the status as paid.
        server.handle("m.api.example", "/openapiv2/pay-inquiry.html",
                r -> "{\"code\":200,\"message\":\"ok\",\"result\":{\"status\":0,\"message\":\"paid\"}}");
        // 30 yields the commodity "300 coins", which the success page shows in its order details.
        Activity page = recharge(30);
        pay(page, 1);
        assertEquals("Payment succeeded", subject(page).getText().toString());
        assertTrue(((TextView) view(page, "m4399_ope_pay_success_tv_order")).getText().toString().contains("300 coins"));

        view(page, "m4399_ope_pay_status_btn_close").performClick();
        // The paid inquiry's message reaches the game with success true and code 0.
        assertEquals("true 0 paid", heard.get(0));
    }

    @Test
    public void aCardPaymentIsConfirmedOnceBeforeTheOrder() throws Exception {
        Activity page = recharge(10);
        ((EditText) view(page, "m4399_ope_pay_card_input")).setText("12345678");
        LocalServer.Request before = lastTo("pay-order.html"); // the server keeps earlier tests' requests
        pay(page, 2);
        // The card channel asks for confirmation first; no new order request is made until the
        // dialog is answered.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(before, lastTo("pay-order.html"));
        // Confirming sends the order; subject waits for the result page, after which the request
        // carries the entered card number.
        TestSdk.click(confirm, ResUtils.getStringId("m4399_action_goon"));
        subject(page);
        assertEquals("12345678", lastTo("pay-order.html").param("card"));
    }

    @Test
    public void leavingThePageCancelsAndAFailedUserCheckStops() throws Exception {
        Activity page = recharge(1);
        // Finishing the page before paying calls back with code 1 and the cancelled details text.
        page.finish();
        assertEquals("false 1 " + ResUtils.getString(ResUtils.getStringId("m4399_ope_pay_status_cancelled_details")), heard.get(0));

        // An empty user state makes the user check fail: the game hears code 3 and no recharge
        // page is started.
        SdkProvider.getInstance().getUser().state = "";
        PayManager.getInstance().recharge(game, new PayOrder(1, "m", "c"),
                (success, code, message) -> heard.add(success + " " + code + " " + message));
        await(() -> heard.size() == 2);
        assertEquals("false 3 please log in again", heard.get(1));
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void historyListsTheUnpaidOrderAndTheFaqLeadsThere() throws Exception {
        Activity page = recharge(8);
        pay(page, 0);
        subject(page);
        OrderHistoryStore history = PayManager.getInstance().getOrderHistory();
        // Newest first; earlier tests' unpaid orders of the same user stay in the process-wide history.
        OrderRecord[] pending = history.getPendingOrders();
        // The newest pending order is the one this test just made.
        assertEquals("mark-8", pending[0].mark);
        // Pay ids begin with the user's uid followed by a dash.
        assertTrue(pending[0].payId.startsWith(SdkProvider.getInstance().getUser().uid + "-"));

        // The FAQ fragment opens on the recharge page itself, and the history entry is reached
        // from there.
        cn.m4399.operate.recharge.faq.FaqFragment.open((cn.m4399.operate.support.app.AbsActivity) page);
        FabTest.run(Duration.ZERO);
        // A tap on the entry lands on its clickable tools area, as on a device.
        View entry = TestSdk.find(page.getWindow().getDecorView(), ResUtils.getString(ResUtils.getStringId("m4399_ope_pay_history_entry")));
        ((View) entry.getParent()).performClick();
        // With only unpaid orders, the history shows a toast about no paid order while its list
        // still holds the pending one first.
        await(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("No paid order"));
        ListView records = view(page, "m4399_ope_pay_history_record_list");
        assertEquals(pending[0].payId, ((OrderRecord) records.getItemAtPosition(0)).payId);
    }

    @Test
    public void theCouponSelectorHandsTheChosenCouponToTheOrder() throws Exception {
        Activity page = recharge(20);
        view(page, "m4399_ope_pay_order_coupon").performClick();
        Dialog selector = ShadowDialog.getLatestDialog();
        assertTrue(selector instanceof CouponSelectorDialog);
        // The page lists the user's coupons; a tap on one makes its button's bridge call.
        String html = new String(new java.net.URL(shadowOf(TestSdk.webView(selector)).getLastLoadedUrl()).openStream().readAllBytes());
        // The selector's page must have been served with status 200 before the coupon is chosen.
        assertEquals(200, lastTo("coupon-select.html").status);
        Object bridge = shadowOf(TestSdk.webView(selector)).getJavascriptInterface("opeNativeApi");
        // The method is looked up on the bridge object's own class and made accessible, so it can
        // be invoked even if that class is not public.
        Method choose = bridge.getClass().getMethod("couponSelector", String.class);
        choose.setAccessible(true);
        // The regex keeps only the value attribute of the button labelled "5 off", which is what a
        // tap on that button would pass to the bridge.
        choose.invoke(bridge, html.replaceAll("(?s).*<button value='([^']*)' onclick=\"opeNativeApi.couponSelector\\(this.value\\)\">5 off<.*", "$1"));
        FabTest.run(Duration.ZERO);
        assertFalse(selector.isShowing());
        // The chosen coupon is the first one PayManager holds, and the later order sends its id as
        // coupon_id.
        Coupon chosen = PayManager.getInstance().getCoupons().get(0);
        assertEquals("5 off", chosen.name);
        pay(page, 0);
        subject(page);
        assertEquals(chosen.id, lastTo("pay-order.html").param("coupon_id"));
    }

    @Test
    public void statusCodesMeanTheirRows() {
        // Codes 0 and 2 count as success. Code 41 does not, yet it shares the success subject.
        // Codes 3, 7 and -1 share one subject, code 4 reads as timed out, and code 1 shows as
        // unfinished in the history.
        assertTrue(new PayStatus(0).isSuccessCode());
        assertTrue(new PayStatus(2).isSuccessCode());
        PayStatus shownAsSuccess = new PayStatus(41);
        assertFalse(shownAsSuccess.isSuccessCode());
        assertEquals(new PayStatus(0).subject, shownAsSuccess.subject);
        assertEquals(new PayStatus(3).subject, new PayStatus(7).subject);
        assertEquals(new PayStatus(3).subject, new PayStatus(-1).subject);
        assertEquals("Payment timed out", new PayStatus(4).subject);
        assertEquals(ResUtils.getStringId("m4399_ope_pay_history_status_unfinished"), new PayStatus(1).historyStatus);
    }
}
