/*
 * Runs the start of a game built for the "pad" channel through the purchase check page under
 * Robolectric, with a local server answering the operate and pad endpoints. Each test starts the
 * game, waits for the intent that opens OperateActivity on CheckFragment and builds that page
 * itself. It then changes what the page sees: the network, an installed game box package and the
 * box's answer to its paid-game request. Step rows are read as "title / action" strings and
 * compared with string resources; a paid answer must finish the page, init the SDK and send a
 * play-time report, while an unpaid one keeps the page open.
 */
package cn.m4399.operate.flavor.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import local.server.LocalServer;
import local.server.OperateEndpoints;
import local.server.PadEndpoints;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.util.ResUtils;

@RunWith(RobolectricTestRunner.class)
public class PadCheckTest {
    /**
     * Package name the fake box is installed under; broadcasts name it in their package: URIs.
     */
    private static final String BOX = "com.m4399.gamecenter";
    private LocalServer server;
    private Activity game;

    /** The game is built for the "pad" channel, whose start the server puts through the purchase check. */
    @Before
    public void setUp() {
        server = LocalServer.start();
        OperateEndpoints.install(server);
        PadEndpoints.install(server);
        // Edits the package entry the shadow package manager holds for this app, so later reads of
        // the app's meta-data see the channel.
        ApplicationInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        // Meta-data is null when the manifest declares none, so an empty Bundle goes in first.
        app.metaData = app.metaData == null ? new Bundle() : app.metaData;
        app.metaData.putString("CANAL_IDENTIFIER", "pad");
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each round (about 10 s),
     * then fails with "timed out"; the final check lets a condition that turned true on the last
     * round pass.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The game started; the check page the SDK start opened over it, built up to resumed. */
    private OperateActivity startGame() throws InterruptedException {
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        Intent[] page = new Intent[1];
        // A lambda can only capture effectively final locals, so the one-slot array holds the
        // intent; once it is set, the short-circuit stops taking more intents off the queue.
        await(() -> page[0] != null || (page[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(CheckFragment.class.getName(), page[0].getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"));
        // Each call removes one recorded for-result start from the game, so the loop ends with
        // that queue empty.
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
            // Only what the check page asks is kept.
        }
        // Robolectric does not launch started activities, so the page is built from the captured
        // intent.
        return Robolectric.buildActivity(OperateActivity.class, page[0]).setup().get();
    }

    /**
     * Only the version name varies: 3.7.9 gets the "version is lower" step, while 3.8.1 and 6.5.0
     * let the check go on to ask the box.
     */
    private static void installBox(String version) {
        PackageInfo box = new PackageInfo();
        box.packageName = BOX;
        box.versionName = version;
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = BOX;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
    }

    /**
     * Idling after sending lets registered receivers run before the steps are read.
     */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title and the action (when shown) of step n, 1-based. */
    private static String step(Activity page, int n) {
        // Steps are 1-based and children 0-based, so step 3 is child 2.
        View item = ((LinearLayout) page.findViewById(ResUtils.getIdRes("m4399_pad_id_ll_item"))).getChildAt(n - 1);
        TextView action = item.findViewById(ResUtils.getIdRes("m4399_pad_tv_set_action"));
        // An action that is GONE or INVISIBLE is left out, so such a row reads as its bare title.
        return ((TextView) item.findViewById(ResUtils.getIdRes("m4399_pad_tv_title"))).getText()
                + (action.getVisibility() == View.VISIBLE ? " / " + action.getText() : "");
    }

    private static String text(String name) {
        return ResUtils.getString(ResUtils.getStringId(name));
    }

    /** What the game box app is asked by intent, and its answer. */
    private static Intent askBox(Activity page, Intent answer) {
        // Consumes the page's next for-result start, so the page must already have asked.
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter.action.CHECK_GAME_PAID", asked.getAction());
        // Hands the answer back as a RESULT_OK result for that same intent.
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, answer);
        return asked;
    }

    @Test
    public void paidGameBoxAnswerEndsTheStartAndPlayTimeIsReported() throws Exception {
        installBox("6.5.0");
        OperateActivity page = startGame();
        assertFalse(SdkInitializer.isInited());

        // Result 3 with a report URL and uid is the paid answer; the steps, SDK init and report
        // below follow from it.
        Intent asked = askBox(page, new Intent().putExtra("result", 3)
                .putExtra("report_url", PadEndpoints.PLAY_TIME_URL).putExtra("uid", "2001"));
        // Moves the main looper's clock 3 s on so delayed work scheduled after the answer runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(game.getPackageName(), asked.getStringExtra("game_package"));
        assertEquals(text("m4399_pad_purchased_this_game"), step(page, 3));
        assertTrue(SdkInitializer.isInited());
        assertTrue(page.isFinishing());
        // The report may arrive later, so the server's received requests are polled rather than
        // checked once.
        await(() -> server.received().stream().anyMatch(r -> r.path.endsWith("/pad-play-time.html")));
        LocalServer.Request report = server.received().stream()
                .filter(r -> r.path.endsWith("/pad-play-time.html")).findFirst().get();
        // The report carries the uid from the box's answer and the game's package under the
        // parameter name packag.
        assertEquals("2001", report.param("uid"));
        assertEquals("6", report.param("duration"));
        assertEquals(game.getPackageName(), report.param("packag"));
    }

    @Test
    public void stepsWaitForNetworkAndGameBoxAndAnUnpaidGameStaysInTheCheck() throws Exception {
        // No box is installed here, so step 2 offers an install and the box is not asked.
        OperateActivity page = startGame();
        assertEquals(text("m4399_pad_connected_network"), step(page, 1));
        assertEquals(text("m4399_pad_not_installed_game_box") + " / " + text("m4399_pad_install_now"), step(page, 2));
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        ConnectivityManager network = (ConnectivityManager) page.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network reads as no connection; the connectivity broadcast makes the page
        // re-check step 1.
        shadowOf(network).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(text("m4399_pad_un_connect_network") + " / " + text("m4399_pad_go_set"), step(page, 1));

        shadowOf(network).setActiveNetworkInfo(connected);
        installBox("3.7.9");
        // With the network back and a box too old, step 2 offers an upgrade and the box is still
        // not asked.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + BOX)));
        assertEquals(text("m4399_pad_game_box_version_is_lower") + " / " + text("m4399_pad_upgrade_now"), step(page, 2));
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        installBox("3.8.1");
        // A replaced package at 3.8.1 passes, and the page then asks the box.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + BOX)));
        assertEquals(text("m4399_pad_installed_game_box"), step(page, 2));
        // Result 2 is the unpaid answer.
        askBox(page, new Intent().putExtra("result", 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(text("m4399_pad_un_purchase") + " / " + text("m4399_pad_purchase_now"), step(page, 3));
        assertFalse(SdkInitializer.isInited());
        assertFalse(page.isFinishing());
        // Child 2 is step 3; clicking its action opens the game's detail link with the game's
        // package.
        View item = ((LinearLayout) page.findViewById(ResUtils.getIdRes("m4399_pad_id_ll_item"))).getChildAt(2);
        item.findViewById(ResUtils.getIdRes("m4399_pad_tv_set_action")).performClick();
        assertEquals("m4399://gameDetail?package=" + game.getPackageName(),
                String.valueOf(shadowOf(page).getNextStartedActivity().getData()));
    }
}
