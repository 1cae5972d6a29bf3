/*
 * Drives the SDK's server-sent actions against a local server with the game-box endpoints. Each
 * test feeds action JSON through ActionHandler, or through a page's JavaScript bridge, and reads
 * the outcome from Robolectric shadows: started intents, toasts, dialogs and download manager
 * requests. The public static helpers (startWithBox, installBox, lastDownload, lastRequest) are
 * there for other test classes to reuse. tearDown logs out so the next test's login starts from
 * nothing.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import local.server.GameBoxEndpoints;
import local.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.extension.fab.FabTest;

@RunWith(RobolectricTestRunner.class)
public class GameBoxTest {
    /**
     * Package of the box, also the prefix of its router activity's class name.
     */
    public static final String BOX = "com.m4399.gamecenter";
    private Activity game;
    private String boxApk;

    @Before
    public void setUp() throws Exception {
        game = startWithBox();
        // The address after its redirect, ending in .apk; the first test offers this exact address
        // as a download.
        boxApk = GameBoxDownloader.getConfig().apkDownloadUrl;
    }

    @After
    public void tearDown() {
        LoginKit.logout();
    }

    /** The game started and logged in, once the game box's address from the start configuration is resolved by its redirect. */
    public static Activity startWithBox() throws Exception {
        // The endpoints go in before the login, since the start configuration's box address is
        // resolved against them.
        GameBoxEndpoints.install(LocalServer.start());
        Activity game = TestSdk.startAndLogin();
        // Only true after the redirect has been followed, as the configured address does not end
        // in .apk until then.
        RechargeTest.await(() -> GameBoxDownloader.getConfig().apkDownloadUrl.endsWith(".apk"));
        return game;
    }

    /**
     * Each action becomes its own intent filter on the router activity, with the DEFAULT category
     * that an implicit intent needs in order to resolve; with no actions, no intent reaches the
     * box.
     */
    public static void installBox(String version, String... actions) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = BOX;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = BOX;
        pm.installPackage(info);
        ComponentName router = new ComponentName(BOX, BOX + ".Router");
        pm.addActivityIfNotPresent(router);
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(router, filter);
        }
    }

    /** The address of the last download handed to the system's download manager. */
    public static String lastDownload() {
        return lastRequest().getUri().toString();
    }

    /** The last download handed to the system's download manager (the SDK's context keeps the first application of the JVM). */
    public static ShadowDownloadManager.ShadowRequest lastRequest() {
        // Reads the SDK's context rather than the test's application, since the requests land on
        // that context's download manager; fails if nothing has been enqueued.
        ShadowDownloadManager shadow = shadowOf((DownloadManager) Support.getContext().getSystemService(Context.DOWNLOAD_SERVICE));
        return shadowOf(shadow.getRequest(shadow.getRequestCount() - 1));
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static void launch(String json) throws Exception {
        ActionHandler.ActionInfo info = new ActionHandler.ActionInfo();
        info.parse(new JSONObject(json));
        // The looper run afterwards lets work the action posted, such as a dialog or toast, take
        // place before the asserts.
        ActionHandler.launch(SdkProvider.getInstance().getTopActivity(), info);
        FabTest.run(Duration.ZERO);
    }

    @Test
    public void serverActionsRunByKind() throws Exception {
        // Read once: each getNextStartedActivity below takes the next intent this activity
        // started, so the asserts must follow the launches in order.
        Activity top = SdkProvider.getInstance().getTopActivity();
        // Toast and popup.
        launch("{\"action_type\":\"toast\",\"action_args\":{\"prompt\":\"Gift sent\"}}");
        assertEquals("Gift sent", ShadowToast.getTextOfLatestToast());
        launch("{\"action_type\":\"popup\",\"action_args\":{\"title\":\"Notice\",\"prompt\":\"Server at <b>noon</b>\","
                + "\"positive_text\":\"OK\",\"negative_text\":\"Close\"}}");
        assertTrue(latest().isShowing());
        // The <b> markup is rendered, so the view holds the plain text.
        assertNotNull(TestSdk.find(latest().getWindow().getDecorView(), "Server at noon"));
        latest().dismiss();

        // Links: the inner one in the SDK's page, the outer one in the browser.
        launch("{\"action_type\":\"inner_link\",\"action_args\":{\"title\":\"Events\",\"url\":\"https://box.sdk.example/events\"}}");
        assertEquals(OperateActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        launch("{\"action_type\":\"outer_link\",\"action_args\":{\"url\":\"https://box.sdk.example/forum\"}}");
        Intent view = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://box.sdk.example/forum", view.getDataString());

        // A box page without the box (or with one too old) falls back; with it, the box opens
        // with the user.
        String box = "{\"action_type\":\"box\",\"action_args\":{\"action\":\"com.m4399.gamecenter.action.ROUTER\","
                + "\"package\":\"com.m4399.gamecenter\",\"min_box_version\":\"7.1\",\"extra\":{\"routerUrl\":\"home\"}},"
                + "\"fallback_type\":\"outer_link\",\"fallback_args\":{\"url\":\"https://box.sdk.example/home\"}}";
        // No box installed, so the fallback outer link opens the browser; version 7.0.9 is still
        // below min_box_version 7.1 and falls back too; 7.10 is accepted.
        launch(box);
        assertEquals("https://box.sdk.example/home", shadowOf(top).getNextStartedActivity().getDataString());
        installBox("7.0.9", "com.m4399.gamecenter.action.ROUTER");
        launch(box);
        assertEquals("https://box.sdk.example/home", shadowOf(top).getNextStartedActivity().getDataString());
        installBox("7.10", "com.m4399.gamecenter.action.ROUTER");
        launch(box);
        Intent opened = shadowOf(top).getNextStartedActivity();
        assertEquals(BOX, opened.getPackage());
        assertEquals("home", opened.getStringExtra("routerUrl"));
        // The box gets the logged-in user's access token as an extra.
        assertEquals(SdkProvider.getInstance().getUser().accessToken, opened.getStringExtra("access_token"));
        // With the box installed its download is not offered again.
        launch("{\"action_type\":\"download\",\"action_args\":{\"url\":\"" + boxApk + "\"}}");
        assertEquals(ResUtils.getString(ResUtils.getStringId("m4399_download_toast_install_already")), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadActionsResolveTheAddressAndAskFirst() throws Exception {
        // Another app's download address is resolved by its redirect, then confirmed.
        launch("{\"action_type\":\"download\",\"action_args\":{\"url\":\"https://box.sdk.example/gamecenter/download?channel=gift\","
                + "\"package\":\"com.example.gift\",\"title\":\"Gift app\",\"prompt\":\"Get the gift app?\",\"positive_text\":\"Get\",\"negative_text\":\"No\"}}");
        // The confirm dialog only appears once the redirect is resolved; clicking Get hands the
        // resolved apk address, not the original one, to the download manager.
        RechargeTest.await(() -> latest() != null && TestSdk.find(latest().getWindow().getDecorView(), "Get the gift app?") != null);
        TestSdk.find(latest().getWindow().getDecorView(), "Get").performClick();
        assertEquals("https://box.sdk.example/gamecenter/gamecenter-gift.apk", lastDownload());

        // The box's own apk goes through the trace dialog.
        launch("{\"action_type\":\"download\",\"action_args\":{\"url\":\"https://box.sdk.example/gamecenter/gamecenter-x.apk\","
                + "\"prompt\":\"The box has your gifts\",\"positive_text\":\"Download\",\"negative_text\":\"Later\"}}");
        // No wait: the box's apk needs no redirect, so the trace dialog is up right after the
        // launch.
        Dialog trace = latest();
        assertTrue(trace instanceof DownloadDialog);
        TestSdk.find(trace.getWindow().getDecorView(), "Download").performClick();
        assertEquals("https://box.sdk.example/gamecenter/gamecenter-x.apk", lastDownload());
    }

    @Test
    public void aPageActionWithoutArgumentsTakesTheDefaultEntryOfTheServer() throws Exception {
        // The coupon selector of the game's recharge: its page asks for the default action.
        PayManager.getInstance().recharge(game, new PayOrder(20, "mark-20", "200 coins"), (success, code, message) -> {
        });
        // Peeked, not taken, so the same intent can build the recharge page.
        RechargeTest.await(() -> shadowOf(game).peekNextStartedActivity() != null);
        // The ball has slid to its edge (setup idles the looper, which its scroller would hold).
        FabTest.run(Duration.ofSeconds(2));
        Activity page = Robolectric.buildActivity(RechargeActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        FabTest.run(Duration.ZERO);
        page.findViewById(ResUtils.getIdRes("m4399_ope_pay_order_coupon")).performClick();
        // The coupon click opens a dialog with a web view; its opeNativeApi bridge is called by
        // reflection as the page's script would, with a download action that carries no arguments.
        Object bridge = shadowOf(TestSdk.webView(latest())).getJavascriptInterface("opeNativeApi");
        Method perform = bridge.getClass().getMethod("performAction", String.class);
        perform.setAccessible(true);
        perform.invoke(bridge, "{\"action_type\":\"download\"}");

        RechargeTest.await(() -> latest() instanceof DownloadDialog);
        Dialog download = latest();
        assertNotNull(TestSdk.find(download.getWindow().getDecorView(), "Get the game box"));
        TestSdk.find(download.getWindow().getDecorView(), "Download").performClick();
        // The default entry's address carries the game key from the SDK's configuration.
        assertEquals("https://box.sdk.example/gamecenter/gamecenter-" + SdkHolder.getInstance().getConfig().getGameKey() + ".apk",
                lastDownload());
    }

    @Test
    public void theShapedPopupShowsAfterTheCouponPopupsAndRunsItsAction() throws Exception {
        // Nothing in the program fills the queue (its loader is not in the project): queued here.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shaped.png");
        // Only the file's path is used, as the key under which a 20x20 bitmap is cached, so no
        // image is read from disk.
        DialogRecorder.Entry entry = new DialogRecorder.Entry();
        entry.imagePath = png.getPath();
        entry.id = "77";
        entry.action = new JSONObject("{\"action_type\":\"toast\",\"action_args\":{\"prompt\":\"Welcome back\"}}");
        DialogRecorder.queue.add(entry);
        DialogRecorder.imageCache.put(entry.imagePath, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));

        new VipNoticeManager().fetchNotice();
        // The user's VIP notice first; closing it leads to the coupon popup.
        RechargeTest.await(() -> latest() != null && latest().findViewById(ResUtils.getIdRes("m4399_ope_vip_upgrade_iv_close")) != null);
        latest().findViewById(ResUtils.getIdRes("m4399_ope_vip_upgrade_iv_close")).performClick();
        RechargeTest.await(() -> latest() != null && latest().findViewById(ResUtils.getIdRes("m4399_ope_id_btn_coupon_get")) != null);
        latest().dismiss();
        RechargeTest.await(() -> latest() instanceof ShapedImageDialog);
        Dialog shaped = latest();
        assertTrue(shaped.isShowing());

        long now = SystemClock.uptimeMillis();
        // A touch down at 5,5 lands inside the 20x20 image and runs the entry's toast action.
        shaped.findViewById(ResUtils.getIdRes("m4399_ope_special_shaped_iv_pic"))
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        FabTest.run(Duration.ZERO);
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        // Losing window focus closes the shaped popup, and the entry has left the queue.
        shaped.onWindowFocusChanged(false);
        FabTest.run(Duration.ZERO);
        assertFalse(shaped.isShowing());
        assertTrue(DialogRecorder.queue.isEmpty());
    }
}
