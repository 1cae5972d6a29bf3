/*
 * Robolectric tests that launch AppActivity against a local server with the ad endpoints
 * installed, call the game's ad entry points, and check the outcome through the activity's views,
 * Android log tags, the requests the server received and the text printed to stdout. Before each
 * test the server is set to answer normally, stdout is copied into a buffer, and the activity is
 * set up and left to settle. The helpers settle, logged and reported are shared by all the tests.
 * The two tests that work below the game's entry points drive the ad SDK's loaders,
 * InitializeManager and AdUnionFacade directly.
 */
package org.cocos2dx.javascript.ads;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvatix.adunion.core.model.AdConfig;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.h.config.AdUnionFacade;
import com.elvatix.adunion.init.InitializeManager;
import com.elvatix.adunion.listener.AdCallback;
import com.elvatix.adunion.listener.InitCallback;
import com.elvatix.adunion.rewardvideo.RewardVideoAdFactory;
import com.elvatix.adunion.rewardvideo.RewardVideoAdLoader;
import com.elvatix.adunion.rewardvideo.RewardVideoBiddingAdLoader;
import com.qq.e.ads.banner2.UnifiedBannerView;

import local.server.AdEndpoints;
import local.server.LocalServer;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The game's ad calls as the script side makes them, through the ad SDK to the platforms' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdFlowsTest {
    /**
     * Static, so one server serves every test in the class and its failing flag outlives a test;
     * launch and restore both reset it.
     */
    private static final LocalServer server = AdEndpoints.install(LocalServer.start());
    /**
     * JUnit 4 makes a new test instance per method, so each test's buffer holds only what that
     * test printed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The System.out in place when the instance is made, kept so that restore can put it back.
     */
    private final PrintStream stdout = System.out;

    @Before
    public void launch() throws Exception {
        server.setFailing(false);
        // Each byte goes both to the buffer and to the real stdout, so output stays visible while
        // script-bound calls can still be checked in the text.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                stdout.write(b);
            }
        }, true));
        Robolectric.buildActivity(AppActivity.class).setup();
        // Lets whatever the activity's setup posted, including answers that come back from the
        // server on other threads, run before the test starts.
        settle();
    }

    @After
    public void restore() {
        // Without this, the next test would print into this test's stream and buffer.
        System.setOut(stdout);
        server.setFailing(false);
    }

    /**
     * Twenty rounds of running the main looper's queue, each followed by a 40 ms sleep, about 800
     * ms in all, so work finished on other threads can post back and then run on the next round.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /**
     * Passes if any message logged under the tag contains the text as a substring, not only an
     * exact match.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * The pairs alternate name and value, so reported(path, "event", "req_suc", "adChannelId",
     * "5") needs one request to that path with event=req_suc and adChannelId=5. With no pairs,
     * only the path is checked, and an odd count throws at pairs[i + 1].
     */
    private static boolean reported(String path, String... pairs) {
        return server.received().stream().anyMatch(r -> {
            if (!r.path.equals(path)) return false;
            // The expected value is on the left, so a parameter that comes back null just fails
            // the match.
            for (int i = 0; i < pairs.length; i += 2) if (!pairs[i + 1].equals(r.param(pairs[i]))) return false;
            return true;
        });
    }

    /** Banner flow, with the waterfall falling through the failing platform and the throttle refusing a quick reload. */
    @Test
    public void bannerShowsFallsThroughHidesAndThrottlesReload() throws Exception {
        Banner_Activity.onShowBanner();
        settle();
        RelativeLayout container = AppActivity._activity.findViewById(2131230821);
        assertEquals(1, container.getChildCount());
        View banner = container.getChildAt(0);
        assertEquals("AD", ((TextView) banner).getText().toString());
        // GDT, first in the waterfall, fails its start; the next platform's banner is the one shown.
        assertFalse(banner instanceof UnifiedBannerView);
        // Channel 5 must have reported a successful request at ecpm 30 to the waterfall log.
        assertTrue(reported("/statistics_waterfall/log.js", "event", "req_suc", "adChannelId", "5", "ecpm", "30"));
        assertTrue(logged("AD_DEMO", "广告展示"));

        Banner_Activity.hideBanner();
        settle();
        assertEquals(0, container.getChildCount());
        // Hiding must both empty the container and set it to GONE, not only remove the view.
        assertEquals(View.GONE, container.getVisibility());

        // Reloading right after the hide is refused: the failure is logged and no view comes back.
        Banner_Activity.loadAd();
        settle();
        assertTrue(logged("AD_DEMO", "加载失败"));
        assertEquals(0, container.getChildCount());
    }

    /** Interstitial flow: the highest ecpm wins, the winner and the loser hear of it, then it shows and closes. */
    @Test
    public void interstitialPicksBestEcpmThenShows() throws Exception {
        InterstitialActivity.onShowInterstitial();
        settle();
        assertTrue(logged("插屏广告", "Intertitial loaded and show"));
        // The Kuaishou unit bid 140 and wins, and it is told that the second price was 120.
        assertTrue(logged("KsAdSDK", "win 7000000140 ecpm=140 second=120"));
        // The Baidu unit bid 120 and loses, and it is told that the winning ecpm was 140.
        assertTrue(logged("BaiduAdSdk", "loss 8000000120 {ecpm=140, adn=3"));

        // A second load call is expected to show the ad that is already loaded and to close it,
        // all within one settle.
        InterstitialActivity.loadAd();
        settle();
        assertTrue(logged("插屏广告", "Intertitial show"));
        assertTrue(logged("插屏广告", "Intertitial closed"));
    }

    /** Reward video flow: completion reaches the script side. */
    @Test
    public void rewardVideoCompletionReachesScript() throws Exception {
        RewardVideoActivity.loadAd();
        settle();
        assertTrue(logged("BaiduAdSdk", "win 8000000210"));
        RewardVideoActivity.showAd();
        settle();
        // Completion is checked in the printed script call, since that is the text sent toward the
        // script side.
        assertTrue(out.toString("UTF-8").contains("[js] window.FMJava.listener_Video_finish();"));
        assertFalse(out.toString("UTF-8").contains("listener_Video_Error"));
    }

    /** A bidding entry of a platform without an adapter is skipped; the others are still reported. */
    @Test
    public void rewardBiddingReportsPastUnknownPlatform() throws Exception {
        List<AdConfig> configs = Arrays.asList(new AdConfig("9", "9000000100", "reward_skip", "r-9-s", 0, 2, 0),
                new AdConfig("7", "8000000210", "reward_skip", "r-7-s", 0, 2, 0));
        // A one-slot array, because the lambda can only assign to an effectively final variable.
        List<?>[] reported = new List<?>[1];
        new RewardVideoBiddingAdLoader(configs).startLoading(AppActivity._activity, 2, ads -> reported[0] = ads);
        settle();
        // Two entries go in and one comes out: the channel 9 entry is dropped and the channel 7
        // entry is still reported.
        assertEquals(1, reported[0].size());
    }

    /** A channel without platform data fails its load at once; another channel's start answers only its own loads. */
    @Test
    public void sdkStartAnswersOnlyItsOwnChannel() throws Exception {
        List<String> heard = new ArrayList<>();
        InitializeManager.load(new AdConfig("9", "9000000100", "reward_skip", "r-9-s", 0, 2, 0), heardAs("9", heard));
        InitializeManager.load(new AdConfig("5", "945003100", "reward_main", "r-5-w", 0, 1, 70), heardAs("5", heard));
        settle();
        // The list keeps the order the callbacks ran in, so channel 9's immediate failure must
        // come before channel 5's load, which waits for its start.
        assertEquals(Arrays.asList("9 failed", "5 loaded"), heard);
    }

    /**
     * Records "<channel> loaded" or "<channel> failed" in the order of the calls. This AdCallback
     * is the callback package's interface, not the listener one imported above.
     */
    private static com.elvatix.adunion.callback.AdCallback heardAs(String channel, List<String> heard) {
        return new com.elvatix.adunion.callback.AdCallback() {
            @Override
            public void onLoaded() {
                heard.add(channel + " loaded");
            }

            @Override
            public void onFailed() {
                heard.add(channel + " failed");
            }
        };
    }

    /** A Kuaishou reward video, played to its end and rewarded, completes once. */
    @Test
    public void ksRewardVideoCompletesOnce() throws Exception {
        AdConfig config = new AdConfig("6", "7000000150", "reward_ks", "r-6-k", 0, 2, 0);
        RewardVideoAdLoader adapter = RewardVideoAdFactory.getInstance().createAdapter(config);
        // A one-slot counter that the anonymous callback can increase.
        int[] completions = new int[1];
        adapter.loadAd(AppActivity._activity, config, 2, new AdCallback() {
            @Override
            public void onLoaded() {
            }

            @Override
            public void onShow() {
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onClick() {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onVideoAdComplete() {
                completions[0]++;
            }
        });
        settle();
        adapter.showAd(AppActivity._activity, config);
        settle();
        // Playing to the end and rewarding are two events, and together they must count one
        // completion, not two.
        assertEquals(1, completions[0]);
    }

    /** With the server down after a restart, positions come back from the prefs the last load wrote. */
    @Test
    public void positionsReadBackFromPrefsWhenServerFails() throws Exception {
        // The in-memory cache of positions is cleared through reflection, so the lookup below
        // cannot be served from memory and must come from the prefs.
        Field memory = Class.forName("com.elvatix.adunion.h.config.AdDataCache").getDeclaredField("positionsByKey");
        memory.setAccessible(true);
        ((Map<?, ?>) memory.get(null)).clear();
        server.setFailing(true);
        String[] result = new String[1];
        AdUnionFacade.loadConfig(AppConfig.APP_ID, new InitCallback() {
            @Override
            public void onSuccess() {
                result[0] = "loaded";
            }

            @Override
            public void onFailed(String message) {
                result[0] = message;
            }
        });
        settle();
        // The failure message passes the server's status through as "HTTP 503".
        assertEquals("HTTP 503", result[0]);
        AdPositionMeta position = AdUnionFacade.getAdPosition("", AppConfig.REWARD_VIDEO_POS_ID);
        // Checks the second bidding entry and the second waterfall entry, whose values can only
        // have come from the prefs.
        assertEquals("8000000210", position.biddingList.get(1).unitId);
        assertEquals(70, position.waterfallList.get(1).ecpm);
    }
}
