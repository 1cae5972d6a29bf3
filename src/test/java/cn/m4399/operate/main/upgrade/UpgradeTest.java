/*
 * Runs the in-game upgrade flow end to end against a local HTTP server under Robolectric. Each
 * test boots the game activity and waits for SDK init. It then drives the update query, the
 * dialog, the full or patch download and the install, and checks the install intent and the bytes
 * left on disk. Setup resets static state by reflection before it starts the server and installs
 * its endpoints, so the steps in startGame must keep their order. Asynchronous results are awaited
 * by alternately advancing the main looper and sleeping, because worker threads post their results
 * to the main thread.
 */
package cn.m4399.operate.main.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;
import android.widget.TextView;

import local.server.LocalServer;
import local.server.MiscEndpoints;
import local.server.OperateEndpoints;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.TaskCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.Support;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Serves the update check and the apk and patch downloads; its received list records every
     * request path.
     */
    private LocalServer server;
    /**
     * Set up through create, start and resume; its cache and files dirs hold the downloaded and
     * merged builds.
     */
    private AppActivity game;
    /**
     * Size of the server's received list when setup ran; asked skips that many entries so only
     * this test's requests count.
     */
    private int earlier;

    @Before
    public void startGame() throws Exception {
        // Support keeps the first context it is given; earlier tests' applications are stale.
        Field context = Support.class.getDeclaredField("appContext");
        context.setAccessible(true);
        // Points Support at this test's application so resources and files resolve against the
        // live one.
        context.set(null, RuntimeEnvironment.getApplication());
        // FileProvider keeps the first application's roots; each test has a cache dir of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The server must be running before endpoints are installed on it and before the activity
        // starts the SDK.
        server = LocalServer.start();
        earlier = server.received().size();
        OperateEndpoints.install(server);
        MiscEndpoints.install(server);
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // UpgradeManager calls in the tests rely on a finished init, so each test starts only
        // after this returns.
        await(SdkInitializer::isInited);
    }

    /**
     * Checks the condition before each round, so one already true returns at once; otherwise up to
     * 400 rounds each advance the looper clock 20 ms and sleep 20 ms for worker threads, then fail
     * with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean() && i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Resolves the id by resource name; findViewById yields null when the dialog's layout has no
     * such view, which the forced-dialog check relies on.
     */
    private static TextView view(Dialog dialog, String id) {
        return dialog.findViewById(ResUtils.getIdRes(id));
    }

    /**
     * Reads the string resource by name so assertions follow the resource text instead of a copy
     * of it.
     */
    private static String text(String name) {
        return ResUtils.getString(ResUtils.getStringId(name));
    }

    /**
     * Matches the request path exactly, ignoring requests logged before this test's setup.
     */
    private boolean asked(String path) {
        return server.received().stream().skip(earlier).anyMatch(r -> r.path.equals(path));
    }

    @Test
    public void checkShowsDialogThenDownloadsAndInstallsTheNewVersion() throws Exception {
        AtomicReference<Result<UpgradeModel>> answer = new AtomicReference<>();
        // The query answers asynchronously; the Result is captured here and read once await sees
        // it.
        UpgradeManager.queryUpdate(answer::set);
        await(() -> answer.get() != null);
        UpgradeManager.showUpdateDialog(answer.get().getData(), null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is built from the served version, here 1.0.1.
        assertEquals("New version 1.0.1", view(dialog, "m4399_id_tv_dialog_title").getText().toString());
        assertEquals(text("m4399_ope_upd_action_next_time"), view(dialog, "m4399_id_tv_negative").getText().toString());

        TextView positive = view(dialog, "m4399_id_tv_positive");
        // The first click runs the check step; the same button's label then changes to the
        // download text, which the next line waits for.
        positive.performClick();
        await(() -> text("m4399_ope_upd_action_download").contentEquals(positive.getText()));
        // The second click, now labelled download, starts the download.
        positive.performClick();
        // Robolectric's network is mobile data: the traffic notice asks first.
        Dialog traffic = ShadowDialog.getLatestDialog();
        ((TextView) traffic.findViewById(ResUtils.getIdRes("m4399_id_tv_negative"))).performClick();
        AtomicReference<Intent> installer = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so updateAndGet keeps the first
        // non-null one and later polls cannot replace it with null.
        await(() -> installer.updateAndGet(i -> i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);

        // The game's own package is no build the server served, so the full apk is downloaded.
        assertTrue(asked("/download/game.apk") && !asked("/download/game.apk.patch"));
        // A full download leaves the first dialog's progress bar at 100.
        assertEquals(100, ((ProgressBar) dialog.findViewById(ResUtils.getIdRes("m4399_ope_upd_progress"))).getProgress());
        assertEquals(Intent.ACTION_VIEW, installer.get().getAction());
        assertEquals("application/vnd.android.package-archive", installer.get().getType());
        // The URI is the provider authority, the cache root name, then the path under the cache
        // dir where the apk was written.
        assertEquals("content://org.cocos2dx.javascript.operate.FileProvider/cache/update.apk/game.apk",
                installer.get().getData().toString());
        // The file on disk holds exactly the build the server serves for version "1".
        assertEquals(MiscEndpoints.apk("1"), new String(Files.readAllBytes(
                new File(game.getCacheDir(), "update.apk/game.apk").toPath()), StandardCharsets.UTF_8));
    }

    /** A dialog after one that reached its install step starts at its check step, its state kept on focus. */
    @Test
    public void aLaterDialogKeepsItsCheckStateOnFocus() throws Exception {
        AtomicReference<Result<UpgradeModel>> answer = new AtomicReference<>();
        UpgradeManager.queryUpdate(answer::set);
        await(() -> answer.get() != null);
        UpgradeManager.showUpdateDialog(answer.get().getData(), null);
        Dialog first = ShadowDialog.getLatestDialog();
        TextView positive = view(first, "m4399_id_tv_positive");
        positive.performClick();
        await(() -> text("m4399_ope_upd_action_download").contentEquals(positive.getText()));
        positive.performClick();
        // The traffic notice, then the download and its install.
        ((TextView) ShadowDialog.getLatestDialog().findViewById(ResUtils.getIdRes("m4399_id_tv_negative"))).performClick();
        AtomicReference<Intent> installer = new AtomicReference<>();
        await(() -> installer.updateAndGet(i -> i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The first dialog is closed before the same model is shown again.
        first.dismiss();

        UpgradeManager.showUpdateDialog(answer.get().getData(), null);
        Dialog next = ShadowDialog.getLatestDialog();
        // The focus change is the event under test; the state text must stay empty after it.
        next.onWindowFocusChanged(true);
        assertEquals("", view(next, "m4399_ope_upd_tv_state").getText().toString());
    }

    /** Applying an update that has nothing downloaded fails with the installer's message. */
    @Test
    public void applyingWithNothingDownloadedFailsWithTheInstallerMessage() throws Exception {
        AtomicReference<Result<UpgradeModel>> answer = new AtomicReference<>();
        UpgradeManager.queryUpdate(answer::set);
        await(() -> answer.get() != null);
        AtomicReference<String> failure = new AtomicReference<>();
        // Nothing was downloaded for this model, so applying goes straight to the installer step.
        UpgradeManager.applyUpdate(answer.get().getData(), new TaskCallback<Void>() {
            @Override
            public void onFinish(int code, String msg, Void data) {
                failure.set(code + " " + msg);
            }
        });
        // The failure is reported synchronously, before applyUpdate returns, as code 3 with the
        // installer error text.
        assertEquals("3 " + text("m4399_ope_upd_error_launch_apk_installer"), failure.get());
    }

    @Test
    public void theServersAnswerSetsTheKindOfDialog() throws Exception {
        // Parsed without an "is_compel" key, this model yields a forced dialog: not cancelable and
        // with no negative button.
        UpgradeModel compelled = new UpgradeModel();
        compelled.parse(new JSONObject().put("version", "2.0").put("applog", "fixes"));
        UpgradeManager.showUpdateDialog(compelled, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialog && dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(view(dialog, "m4399_id_tv_negative"));
        // Back does not close the forced dialog; it only shows the force hint as a toast.
        dialog.onBackPressed();
        assertEquals(text("m4399_ope_upd_force_hint"), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Game-box only: the redirect dialog's title is an erased name, so it never shows.
        UpgradeModel gameBoxOnly = new UpgradeModel();
        // With "is_compel" set to "0" and config.game_box_only set to 1, an UpdateDialog is
        // created but stays hidden.
        gameBoxOnly.parse(new JSONObject().put("version", "2.0").put("applog", "fixes").put("is_compel", "0")
                .put("config", new JSONObject().put("game_box_only", 1)));
        UpgradeManager.showUpdateDialog(gameBoxOnly, null);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialogs.UpdateDialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aServedBuildGetsThePatchThatIsMergedIntoTheNewBuildAndInstalled() throws Exception {
        // Download dir handed to the checker; the merged build ends up here as game.apk.
        String dir = new File(game.getCacheDir(), "upgrade").getPath();
        // The installed package is the build the server served for version 0.
        File source = new File(game.getFilesDir(), "installed.apk");
        // The installed build's content equals the version "0" build the server serves.
        Files.write(source.toPath(), MiscEndpoints.apk("0").getBytes(StandardCharsets.UTF_8));
        // fetchUpgrade returns its Result directly; given this path and the md5 of that content,
        // the server answers with a patch upgrade.
        UpgradeModel patch = UpgradeChecker.fetchUpgrade(source.getPath(), MiscEndpoints.md5(MiscEndpoints.apk("0")), dir).getData();
        assertTrue(patch.isPatchUpgrade());
        assertTrue(patch.getDownloadPath().endsWith("/game.apk.patch"));

        AtomicReference<Integer> downloaded = new AtomicReference<>();
        UpgradeManager.downloadUpdate(patch, new TaskCallback<Void>() {
            @Override
            public void onFinish(int code, String msg, Void data) {
                downloaded.set(code);
            }
        });
        // Code 0 marks a successful download.
        await(() -> downloaded.get() != null);
        assertEquals(0, (int) downloaded.get());
        // Only the patch was fetched, never the full apk.
        assertTrue(asked("/download/game.apk.patch") && !asked("/download/game.apk"));

        // A thread-safe list, since the callbacks may add to it from another thread while the test
        // thread polls.
        List<String> events = new CopyOnWriteArrayList<>();
        UpgradeManager.applyUpdate(patch, new TaskCallback<Void>() {
            @Override
            public void onProgress(long... values) {
                events.add("progress " + values[0]);
            }

            @Override
            public void onFinish(int code, String msg, Void data) {
                events.add("finish " + code);
            }
        });
        AtomicReference<Intent> installer = new AtomicReference<>();
        await(() -> installer.updateAndGet(i -> i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // By the time the installer starts, exactly two progress calls with values 4 then 5 have
        // arrived and no finish call.
        assertEquals(Arrays.asList("progress 4", "progress 5"), events);
        assertTrue(installer.get().getData().toString().endsWith("/game.apk"));
        // Applying the patch to the version "0" build yields exactly the version "1" build.
        assertEquals(MiscEndpoints.apk("1"), new String(Files.readAllBytes(new File(dir, "game.apk").toPath()), StandardCharsets.UTF_8));
        assertTrue(patch.hasLocalApk());
    }

    @Test
    public void aFailedCheckOffersARetryThatReachesTheGame() throws Exception {
        // Failing is switched on only for the first query, so the error dialog appears.
        server.setFailing(true);
        AtomicReference<Result<UpgradeModel>> answer = new AtomicReference<>();
        try {
            UpgradeManager.queryUpdate(answer::set);
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Reset in finally so the retry, and later tests, reach a working server even if the
            // wait times out.
            server.setFailing(false);
        }
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(text("m4399_ope_upd_check_error"), view(error, "m4399_id_tv_dialog_title").getText().toString());
        // A failed check shows the error dialog without calling back.
        assertNull(answer.get());
        ((TextView) error.findViewById(ResUtils.getIdRes("m4399_id_tv_negative"))).performClick();
        await(() -> answer.get() != null);
        // The retry reaches the server and calls back with code 200; the error dialog closes.
        assertEquals(200, answer.get().getCode());
        assertFalse(error.isShowing());
    }
}
