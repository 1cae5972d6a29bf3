/*
 * Checks that DomainRecovery moves a host to its standby after failures and moves it back later.
 * One cycle pairs a main host with a standby. Three reported 502s switch it, fire the switch
 * listener once, and make resolveUrl rewrite the host. The main host returns when the cycle's
 * restoreAt time has passed, or when a check URL answers while on the standby. A successful check
 * is kept in the files dir, so a new instance started later resolves to the main host again.
 */
package cn.m4399.operate.support.network.recovery;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import local.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.util.Support;

@RunWith(RobolectricTestRunner.class)
public class DomainRecoveryTest {
    /**
     * Each entry is written as "from->to".
     */
    private final List<String> switches = new ArrayList<>();
    /**
     * Its cycles array is read and written directly below to force and observe restores.
     */
    private final DomainRecovery recovery = new DomainRecovery();

    @Before
    public void setUp() {
        Support.init(new Support.Options(RuntimeEnvironment.getApplication()));
    }

    private void init(String... checkApis) {
        // One cycle of main then standby host; state is stored under the app's files dir.
        recovery.init(new String[][]{{"api.main.example", "api.standby.example"}}, checkApis,
                RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(),
                (from, to) -> switches.add(from + "->" + to));
    }

    /**
     * Every call before the third failure still resolves to the main host, so the switch happens
     * only after three 502s.
     */
    private void failThreeTimes() {
        for (int i = 0; i < 3; i++) {
            assertEquals("https://api.main.example/a", recovery.resolveUrl("https://api.main.example/a"));
            recovery.reportHttpError("https://api.main.example/a", 502);
        }
    }

    @Test
    public void switchesAfterThreeFailuresAndRestoresAfterItsTime() {
        init();
        // A 200 report is not a failure and neither switches nor, per the single switch entry
        // below, spoils the count.
        recovery.reportHttpError("https://api.main.example/a", 200);
        failThreeTimes();

        assertEquals("[api.main.example->api.standby.example]", switches.toString());
        assertEquals("https://api.standby.example/a", recovery.resolveUrl("https://api.main.example/a"));

        // Moving restoreAt into the past makes the next resolveUrl go back to the main host.
        recovery.cycles[0].restoreAt = System.currentTimeMillis() - 1;
        assertEquals("https://api.main.example/a", recovery.resolveUrl("https://api.main.example/a"));
    }

    @Test
    public void restoresAfterSuccessfulCheck() throws Exception {
        // The check endpoint answers with an empty JSON body, which the recovery takes as a
        // success.
        LocalServer.start().handle("api.main.example", "/check", r -> "{}");
        init("https://api.main.example/check");
        failThreeTimes();
        assertEquals("https://api.standby.example/a", recovery.resolveUrl("https://api.main.example/a"));

        // Advancing the looper an hour lets the scheduled check run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.HOURS);
        // The check finishes on another thread; poll until the cycle's usingIndex is back at 0, or
        // 500 rounds pass.
        for (int i = 0; i < 500 && recovery.cycles[0].usingIndex != 0; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("https://api.main.example/a", recovery.resolveUrl("https://api.main.example/a"));
    }

    @Test
    public void nextStartAfterASuccessfulCheckUsesThePrimary() throws Exception {
        // Runs the previous test first, so a successful check has been stored in the files dir.
        restoresAfterSuccessfulCheck();

        DomainRecovery next = new DomainRecovery();
        next.init(new String[][]{{"api.main.example", "api.standby.example"}}, new String[]{"https://api.main.example/check"},
                RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(), (from, to) -> { });
        assertEquals("https://api.main.example/a", next.resolveUrl("https://api.main.example/a"));
    }
}
