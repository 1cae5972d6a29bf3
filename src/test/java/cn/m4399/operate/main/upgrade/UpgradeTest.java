package cn.m4399.operate.main.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.TaskCallback;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private LocalServer server;
    private AppActivity game;

    @Before
    public void startGame() throws Exception {
        server = LocalServer.start();
        OperateEndpoints.install(server);
        MiscEndpoints.install(server);
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        await(SdkInitializer::isInited);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean() && i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static TextView view(Dialog dialog, String id) {
        return dialog.findViewById(ResUtils.getIdRes(id));
    }

    private static String text(String name) {
        return ResUtils.getString3(ResUtils.getStringId(name));
    }

    private boolean asked(String path) {
        return server.received().stream().anyMatch(r -> r.path.equals(path));
    }

    @Test
    public void checkShowsDialogThenDownloadsAndInstallsTheNewVersion() throws Exception {
        AtomicReference<Result<UpgradeModel>> answer = new AtomicReference<>();
        UpgradeManager.queryUpdate(answer::set);
        await(() -> answer.get() != null);
        UpgradeManager.showUpdateDialog(answer.get().getData(), null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version 1.0.1", view(dialog, "m4399_id_tv_dialog_title").getText().toString());
        assertEquals(text("m4399_ope_upd_action_next_time"), view(dialog, "m4399_id_tv_negative").getText().toString());

        TextView positive = view(dialog, "m4399_id_tv_positive");
        positive.performClick();
        await(() -> text("m4399_ope_upd_action_download").contentEquals(positive.getText()));
        positive.performClick();
        // Robolectric's network is mobile data: the traffic notice asks first.
        Dialog traffic = ShadowDialog.getLatestDialog();
        ((TextView) traffic.findViewById(ResUtils.getIdRes("m4399_id_tv_negative"))).performClick();
        AtomicReference<Intent> installer = new AtomicReference<>();
        await(() -> installer.updateAndGet(i -> i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);

        // The game's own package is no build the server served, so the full apk is downloaded.
        assertTrue(asked("/download/game.apk") && !asked("/download/game.apk.patch"));
        assertEquals(Intent.ACTION_VIEW, installer.get().getAction());
        assertEquals("application/vnd.android.package-archive", installer.get().getType());
        assertEquals("content://org.cocos2dx.javascript.operate.FileProvider/cache/update.apk/game.apk",
                installer.get().getData().toString());
        assertEquals(MiscEndpoints.apk("1"), new String(Files.readAllBytes(
                new File(game.getCacheDir(), "update.apk/game.apk").toPath()), StandardCharsets.UTF_8));
    }
}
