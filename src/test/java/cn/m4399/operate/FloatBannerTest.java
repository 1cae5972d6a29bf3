/*
 * Checks the queue of floating banners over the game. Each setUp logs in a fresh user and waits
 * until the login's greeting banner is on screen, so every test starts with that greeting holding
 * the screen and its own banners queued behind it. The tests step the main looper with FabTest.run
 * and read each banner's added flag to see when it reaches the window manager. tearDown refreshes
 * the account so the next setUp logs in again.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.extension.fab.FabTest;

@RunWith(RobolectricTestRunner.class)
public class FloatBannerTest {
    private Activity game;
    private String name;

    /**
     * Static, so it outlives one test instance and each setUp gets a new name: banner1, then
     * banner2.
     */
    private static int nextUser = 1;

    @Before
    public void setUp() throws Exception {
        name = "banner" + nextUser++;
        game = FabTest.startAndLogin(name);
        // The login's greeting, a banner over the game, comes a second after the login.
        for (int i = 0; i < 100 && !greetingShown(); i++) {
            FabTest.run(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(greetingShown());
    }

    @After
    public void tearDown() {
        OperateBootstrap.refreshAccount();
    }

    private boolean greetingShown() {
        // Looks through every view the window manager holds for this user's greeting text.
        ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (LoginKit.find(view, "Welcome back, " + name) != null) return true;
        }
        return false;
    }

    private FloatBanner banner(String text) {
        TextView view = new TextView(game);
        view.setText(text);
        return FloatBanner.create().setContentView(view);
    }

    @Test
    public void bannersShowOneAtATimeInTheirOrder() {
        // The greeting stays a few seconds: the others wait for it, then come one at a time.
        FloatBanner second = banner("second").show(true);
        FloatBanner third = banner("third").show(false);
        // Both wait behind the greeting, whatever flag show was given.
        assertFalse(second.added || third.added);

        // Five seconds let the greeting go; only the first in the queue is added, and dismissing
        // it brings the next at once.
        FabTest.run(Duration.ofSeconds(5));
        assertFalse(greetingShown());
        assertTrue(second.added);
        assertFalse(third.added);
        second.dismiss();
        assertTrue(third.added);
        third.dismiss();
    }

    @Test
    public void dismissAllDropsTheQueueAndADelayedBannerClosesItself() {
        FabTest.run(Duration.ofSeconds(5));
        FloatBanner first = banner("first").show(false);
        FloatBanner waiting = banner("waiting").show(false);
        // dismissAll on one banner also drops the one still queued.
        first.dismissAll();
        assertFalse(first.added || waiting.added);

        FloatBanner shown = banner("shown").show(false);
        FloatBanner delayed = banner("delayed").showDelayed(100);
        // 200 ms passes the 100 ms delay, yet the delayed banner still waits for the shown one;
        // once added it closes itself within five seconds.
        FabTest.run(Duration.ofMillis(200));
        assertFalse(delayed.added);
        shown.dismiss();
        assertTrue(delayed.added);
        FabTest.run(Duration.ofSeconds(5));
        assertFalse(delayed.added);
    }
}
