package cn.m4399.operate.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import local.server.LocalServer;
import local.server.MiscEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.m4399.operate.util.Support;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /** Options asking for crash upload install the handler; an SDK crash is written, then passed on. */
    @Test
    public void sdkCrashIsRecordedAndForwarded() throws Exception {
        MiscEndpoints.install(LocalServer.start());
        final Throwable[] forwarded = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded[0] = e);
        Support.init(new Support.Options(RuntimeEnvironment.getApplication()).setUploadCrash(true).setSdkName("operate"));
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);

        RuntimeException crash = new RuntimeException("boom");
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("cn.m4399.operate.Game", "run", "Game.java", 1)});
        handler.uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, forwarded[0]);
        File dir = new File(Support.getOptions().getMainDir(), "crash");
        File[] files = dir.listFiles((d, name) -> name.endsWith(".crash"));
        assertEquals(1, files.length);
        String record = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(record.contains("sdk_name=operate"));
        assertTrue(record.contains("error_msg=java.lang.RuntimeException: boom"));

        // The upload opens its https URL as an HttpsURLConnection; the routed connection is plain.
        assertThrows(ClassCastException.class, () -> new CrashUploader().doInBackground(dir.getPath(),
                "https://crash-report.example/openapiv2/report-index.html"));
    }
}
