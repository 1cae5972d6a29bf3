/*
 * Tests how the SDK gets its plugin apk. It asks the server which version to match, downloads into
 * the external workspace with resume by byte range and an md5 check, or copies from the assets
 * under the Builtin strategy. Each step is reported as a tracking event to /c.jpg. setUp starts
 * the game against local endpoints and records mark, so sent and events see only requests the test
 * itself caused. tearDown removes the strategy setting and installs the misc endpoints again,
 * undoing a handler a test replaced.
 */
package cn.m4399.operate.dll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import local.server.LocalServer;
import local.server.LoginEndpoints;
import local.server.MiscEndpoints;
import local.server.OperateEndpoints;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.VIVOManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.api.OperateApi;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.storage.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class DllLoaderTest {
    private LocalServer server;
    private Activity game;
    /**
     * The size of server.received() once the SDK has started; this test's requests begin at that
     * index.
     */
    private int mark;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        OperateEndpoints.install(server);
        LoginEndpoints.install(server);
        MiscEndpoints.install(server);
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        await(SdkInitializer::isInited);
        mark = server.received().size();
    }

    @After
    public void tearDown() {
        PrefUtil.remove("key_dll_strategy");
        MiscEndpoints.install(server);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds runs what the last callback posted, even when
        // the condition was true at once.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static View find(View root, String text) {
        // contentEquals needs the whole text to match, so Agree doesn't match longer labels.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** What the server was sent since the mark, to the path. */
    private List<LocalServer.Request> sent(String path) {
        List<LocalServer.Request> all = server.received();
        // subList from mark drops the requests made during start-up; paths must match whole.
        return all.subList(mark, all.size()).stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    /** The result of each tracking event with the id, in order. */
    private List<JSONObject> events(int id) {
        // The result parameter is parsed as JSON; a bad one fails the test unchecked, since a
        // stream lambda can't throw JSONException.
        return sent("/c.jpg").stream().filter(r -> String.valueOf(id).equals(r.param("event_id"))).map(r -> {
            try {
                return new JSONObject(r.param("result"));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
    }

    private static File plugin(String workspace, String name) {
        // Plugins live at dll/<workspace>/<name> under the app's files dir; external holds
        // downloads, internal the asset copy.
        return new File(new File(Support.getContext().getFileStreamPath("dll"), workspace), name);
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Agreeing the privacy notice checks, downloads and md5-checks the plugin; its class can't load here. */
    @Test
    public void agreeingDownloadsThePluginAndReportsEachStep() throws Exception {
        // The login call brings up the dialog with Agree; agreeing starts the plugin check.
        VIVOManager.login();
        await(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree") != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree").performClick();
        // The events go out in parallel, so their order at the server isn't fixed.
        await(() -> events(212).size() == 1 && events(213).size() == 1 && events(214).size() == 1 && events(215).size() == 1);

        // The first check since mark; 616 appears both here and in the name the apk is saved
        // under.
        LocalServer.Request check = sent("/dll-check.html").get(0);
        assertEquals("616", check.param("toMatch"));
        assertEquals(OperateApi.class.getName(), check.param("interfaceClass"));
        // The saved file must equal what MiscEndpoints.apk serves for that version.
        assertEquals(MiscEndpoints.apk("616"), text(plugin("external", "impl-616.apk")));
        assertEquals("true", events(212).get(0).getString("success"));
        assertEquals("download and check md5 of external dll success", events(213).get(0).getString("message"));
        // The apk opens as a class path, then its class isn't found: a dex plugin can't load under Robolectric.
        assertEquals("true", events(214).get(0).getString("success"));
        // The apk opened, yet its class wasn't found, so no implementation is registered.
        assertTrue(events(215).get(0).getString("message").contains("ClassNotFoundException"));
        assertNull(DllImpl.get().getImpl(OperateApi.class));
    }

    /** The strategy setting Builtin takes the plugin from the assets and never asks the server. */
    @Test
    public void builtinStrategyExtractsTheAssetPlugin() throws Exception {
        // Read by initDll; tearDown removes it so later tests use the default strategy.
        PrefUtil.putString("key_dll_strategy", DllStrategy.Builtin.name());
        DllLoader.initDll(game);
        await(() -> events(214).size() == 1 && events(215).size() == 1);

        // Under Builtin no check request goes out at all.
        assertTrue(sent("/dll-check.html").isEmpty());
        assertEquals("placeholder: no plugin binary\n", text(plugin("internal", "impl.apk")));
        // The copied asset is a text file, so loading fails and event 215 names the class it
        // looked for.
        assertTrue(events(215).get(0).getString("message").contains("cn.m4399.operate.api.Impl"));
    }

    /** A partial file resumes from its length and passes md5; a whole one isn't fetched; a wrong one fails md5 and isn't loaded. */
    @Test
    public void downloadResumesAndChecksMd5() throws Exception {
        File apk = plugin("external", "impl-616.apk");
        apk.getParentFile().mkdirs();
        // Four bytes written first, as a download cut short would leave them.
        Files.write(apk.toPath(), "apk ".getBytes(StandardCharsets.UTF_8));
        DllLoader.initDll(game);
        await(() -> events(213).size() == 1 && events(214).size() == 1 && events(215).size() == 1);
        // The second request to the apk path carries the Range header, starting at offset 4, the
        // length already on disk.
        assertEquals("bytes=4-7", sent("/dll/impl.apk").get(1).headers.get("Range").get(0));
        assertEquals(MiscEndpoints.apk("616"), text(apk));
        assertEquals("true", events(213).get(0).getString("success"));

        DllLoader.initDll(game);
        await(() -> events(213).size() == 2 && events(214).size() == 2 && events(215).size() == 2);
        assertEquals("check downloaded apk success and apply it", events(213).get(1).getString("message"));
        // Still two apk requests: the whole file on disk was checked and applied without fetching
        // again.
        assertEquals(2, sent("/dll/impl.apk").size());

        // Three wrong bytes: resuming from offset 3 appends the rest, giving xyz 616, which fails
        // md5.
        Files.write(apk.toPath(), "xyz".getBytes(StandardCharsets.UTF_8));
        DllLoader.initDll(game);
        await(() -> events(213).size() == 3);
        // Gives any load step time to report, so the unchanged 214 count shows it never ran.
        Thread.sleep(300);
        assertEquals("check md5 of external dll failed", events(213).get(2).getString("message"));
        assertEquals(2, events(214).size());
        assertEquals("xyz 616", text(apk));
    }

    /** A server that doesn't serve ranges answers the whole file: it replaces the partial one and passes md5. */
    @Test
    public void aWholeAnswerToTheRangeReplacesThePartialFile() throws Exception {
        // Answers the whole apk whatever the Range header asks; tearDown puts the misc endpoints
        // back.
        server.handle("dll.4399api.com", "/dll/impl.apk", r -> MiscEndpoints.apk(r.param("v")));
        File apk = plugin("external", "impl-616.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "apk ".getBytes(StandardCharsets.UTF_8));
        DllLoader.initDll(game);
        await(() -> events(213).size() == 1);
        // The partial bytes are not kept in front: the file equals the whole answer.
        assertEquals(MiscEndpoints.apk("616"), text(apk));
        assertEquals("true", events(213).get(0).getString("success"));
    }
}
