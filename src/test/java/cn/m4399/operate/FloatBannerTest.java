package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import cn.m4399.operate.extension.fab.FabTest;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

@RunWith(RobolectricTestRunner.class)
public class FloatBannerTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = FabTest.startAndLogin("4001");
        // No banner left over from an earlier test of this process.
        ReflectionHelpers.setStaticField(FloatBanner.class, "showing", false);
        BannerManager.getInstance().clear();
    }

    @After
    public void tearDown() {
        SdkProvider.getInstance().setUser(new UserModel());
    }

    private FloatBanner banner(String text) {
        TextView view = new TextView(game);
        view.setText(text);
        return FloatBanner.create().setContentView(view);
    }

    @Test
    public void bannersShowOneAtATimeInTheirOrder() {
        FloatBanner greeting = banner("Welcome back").show(true);
        FloatBanner second = banner("second").show(false);
        FloatBanner third = banner("third").show(false);
        assertTrue(greeting.added);
        assertFalse(second.added || third.added);

        greeting.dismiss();
        assertTrue(second.added);
        assertFalse(greeting.added || third.added);
        second.dismiss();
        assertTrue(third.added);
        third.dismiss();
    }

    @Test
    public void dismissAllDropsTheQueueAndADelayedBannerClosesItself() {
        FloatBanner first = banner("first").show(false);
        FloatBanner waiting = banner("waiting").show(false);
        first.dismissAll();
        assertFalse(first.added || waiting.added);

        FloatBanner shown = banner("shown").show(false);
        FloatBanner delayed = banner("delayed").showDelayed(100);
        FabTest.run(Duration.ofMillis(200));
        assertFalse(delayed.added);
        shown.dismiss();
        assertTrue(delayed.added);
        FabTest.run(Duration.ofSeconds(5));
        assertFalse(delayed.added);
    }
}
