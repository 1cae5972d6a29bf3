/*
 * Checks the SDK's crash handler from start to upload. A crash raised in this package's code must
 * be written to a .crash file, while one whose stack lies only in another package must not. Each
 * crash, written or not, must be passed on to the handler set before. The next install uploads
 * stored files, keeping a file when the server refuses it and deleting it when accepted. The
 * process-wide default handler is swapped for a collector before the activity starts and restored
 * in finally.
 */
package cn.m4399.operate.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import local.server.LocalServer;
import local.server.MiscEndpoints;
import local.server.OperateEndpoints;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.util.Support;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 idles with 20 ms sleeps, about ten seconds, before failing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static File[] crashFiles() {
        // listFiles returns null when the crash folder doesn't exist yet, which counts as no
        // files.
        File[] files = new File(Support.getOptions().getMainDir(), "crash").listFiles((dir, name) -> name.endsWith(".crash"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void aCrashIsRecordedAndUploadedAtTheNextStart() throws Exception {
        LocalServer server = LocalServer.start();
        OperateEndpoints.install(server);
        MiscEndpoints.install(server);
        List<Throwable> forwarded = new ArrayList<>();
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        // Set before the SDK starts, so its handler, once installed, finds this collector as the
        // earlier handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
        try {
            Robolectric.buildActivity(AppActivity.class).setup();
            await(SdkInitializer::isInited);

            // A crash outside the SDK's code is not recorded; both go on to the earlier handler.
            RuntimeException foreign = new RuntimeException("not ours");
            // The only frame names another package, so nothing here points into the SDK.
            foreign.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.other.Game", "loop", "Game.java", 1)});
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), foreign);
            assertEquals(0, crashFiles().length);
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom in the game loop");
            });
            // The thread dies from the exception and its default handler runs on it; join waits
            // until that has finished.
            crashing.start();
            crashing.join();
            // One forward for each crash, the foreign one included.
            assertEquals(2, forwarded.size());

            File[] files = crashFiles();
            assertEquals(1, files.length);
            String record = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(record, record.contains("app_game_key=" + AppConfig.APP_ID)
                    && record.contains("error_msg=java.lang.IllegalStateException: boom in the game loop"));

            // The next start uploads it; a refused upload keeps the file, an accepted one deletes it.
            server.setFailing(true);
            CrashHandler.install();
            await(() -> server.received().stream().anyMatch(r -> r.path.endsWith("/report-index.html")));
            // Gives the refused answer time to be handled before the file is checked.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(files[0].exists());
            server.setFailing(false);
            // A second install runs the upload again, now accepted.
            CrashHandler.install();
            await(() -> !files[0].exists());
            assertTrue(server.received().stream().anyMatch(r -> r.path.endsWith("/report-index.html")
                    && r.status == 200 && r.body.contains("boom in the game loop")));
        } finally {
            // Restores the handler even when an assertion fails, so later tests don't feed the
            // collector.
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }
}
