/*
 * Tests the game's share sheet, opened by GameShare.show over a game that GameBoxTest starts,
 * against a local server with share endpoints. openSheet polls until the game has started an
 * activity, builds OperateActivity from that intent and returns it as the sheet's host. The first
 * test follows the first internal channel from a dialog offering the box, through a
 * download-manager download and its install intent, to a box that answers the share action. The
 * second follows the first external channel from a failed picture fetch to a loaded picture, a
 * save with storage permission granted, and the second channel's box dialog.
 */
package cn.m4399.operate.main.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import local.server.LocalServer;
import local.server.LoginEndpoints;
import local.server.ShareEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.account.LoginKit;
import cn.m4399.operate.SdkHolder;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.GameBoxTest;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.extension.fab.FabTest;

@RunWith(RobolectricTestRunner.class)
public class ShareGameBoxTest {

    /**
     * Reads the text of the dialog's view whose resource id is named id; that view must be a
     * TextView.
     */
    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResUtils.getIdRes(id))).getText().toString();
    }

    /** The game's share sheet, as GameShare.show opens it over the game. */
    private static FragmentActivity openSheet(Activity game) throws Exception {
        GameShare.show();
        Intent[] started = new Intent[1];
        // Polls up to 300 times with 20 ms sleeps, calling FabTest.run between polls, and stops at
        // the first intent the game started.
        for (int i = 0; i < 300 && (started[0] = shadowOf(game).getNextStartedActivity()) == null; i++) {
            FabTest.run(Duration.ZERO);
            Thread.sleep(20);
        }
        // The ball has slid to its edge (setup idles the looper, which its scroller would hold).
        FabTest.run(Duration.ofSeconds(2));
        // Robolectric does not launch started activities, so the host is built from the captured
        // intent; the cast gives access to the support fragment manager.
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(OperateActivity.class, started[0]).setup().get();
        FabTest.run(Duration.ZERO);
        return host;
    }

    /**
     * Polls like openSheet but does not fail on timeout; callers assert the condition themselves
     * afterwards.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            FabTest.run(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        // The share test asserts the uid for "tester", so logging out after each test keeps that
        // session out of the next.
        LoginKit.logout();
    }

    @Test
    public void withoutTheBoxTheSheetOffersItsDownloadAndWithItSharesThroughIt() throws Exception {
        Activity game = GameBoxTest.startWithBox();
        ShareEndpoints.install(LocalServer.start());
        FragmentActivity host = openSheet(game);
        // The sheet is the host's first fragment.
        View sheet = host.getSupportFragmentManager().getFragments().get(0).getView();
        String key = SdkHolder.getInstance().getConfig().getGameKey();
        // The title embeds the game key from the SDK config.
        assertEquals("Play game " + key + " with me", ((TextView) sheet.findViewById(ResUtils.getIdRes("m4399_ope_id_tv_share_title"))).getText().toString());
        GridView channels = sheet.findViewById(ResUtils.getIdRes("m4399_ope_id_gv_share_internal"));
        // Three internal channels; position 0 is the one that goes through the box.
        assertEquals(3, channels.getCount());

        // No box with the share action is installed yet, so the click opens a dialog offering the
        // box.
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        FabTest.run(Duration.ZERO);
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        assertEquals("Get the game box", text(download, "m4399_id_tv_dialog_title"));
        assertEquals("Download", text(download, "m4399_id_tv_negative"));
        // The negative button, labelled Download, dismisses the dialog and starts the download.
        download.findViewById(ResUtils.getIdRes("m4399_id_tv_negative")).performClick();
        assertFalse(download.isShowing());
        // The box's address of the start configuration, as its redirect resolved it.
        assertEquals("https://box.sdk.example/gamecenter/gamecenter-" + key + ".apk",
                GameBoxTest.lastDownload());
        // While the download runs, the running toast shows, and a second click gives the same
        // toast.
        assertEquals(ResUtils.getString(ResUtils.getStringId("m4399_download_toast_running")), ShadowToast.getTextOfLatestToast());
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        assertEquals(ResUtils.getString(ResUtils.getStringId("m4399_download_toast_running")), ShadowToast.getTextOfLatestToast());

        // The system's download manager writes the file and reports it complete: the next share
        // installs it.
        ShadowDownloadManager.ShadowRequest request = GameBoxTest.lastRequest();
        // Marks the recorded request successful and puts a file at its destination, as the system
        // would on finishing.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File apk = new File(request.getDestination().getPath());
        // The destination's directory is created first, since writing into a missing directory
        // throws.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        game.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        FabTest.run(Duration.ZERO);
        // After the completion broadcast, the same click toasts success and starts the install.
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        assertEquals(ResUtils.getString(ResUtils.getStringId("m4399_download_toast_success")), ShadowToast.getTextOfLatestToast());
        // The install is started from the application, with the APK type and a FileProvider
        // content URI under external_files/download/.
        Intent install = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://org.cocos2dx.javascript.operate.FileProvider/external_files/download/" + apk.getName(),
                install.getDataString());

        // A box at 7.2.0 that handles the share action is now installed.
        GameBoxTest.installBox("7.2.0", "com.m4399.gamecenter.action.SHARE");
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        // The share is started from the sheet's host, not the game, carrying the logged-in uid and
        // share data linking the game's page.
        Intent shared = shadowOf(host).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.SHARE", shared.getAction());
        assertEquals(LoginEndpoints.uidOf("tester"), shared.getStringExtra("uid"));
        assertTrue(shared.getStringExtra("shareData").contains("game-" + key + ".html"));
    }

    @Test
    public void thePictureShowsInTheSheetAndItsChannelsGoOnWithIt() throws Exception {
        Activity game = GameBoxTest.startWithBox();
        LocalServer server = LocalServer.start();
        ShareEndpoints.install(server);
        FragmentActivity host = openSheet(game);
        // The external grid, unlike the internal one used in the first test.
        GridView channels = host.findViewById(ResUtils.getIdRes("m4399_ope_id_gv_share_external"));
        ImageView picture = host.findViewById(ResUtils.getIdRes("m4399_ope_id_niv"));
        String failed = ResUtils.getString(ResUtils.getStringId("m4399_ope_share_pic_down_error"));

        // A picture that can't be had leaves the sheet with its links.
        server.setFailing(true);
        // With the server failing, the picture fetch fails; the test waits for the failure toast,
        // then lets the server answer again.
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        server.setFailing(false);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // The first channel keeps its "Picture" label after the failure.
        assertEquals("Picture", channel(channels, 0));

        // The same click now loads the picture; the placeholder goes GONE once it is in.
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        View placeholder = host.findViewById(ResUtils.getIdRes("m4399_ope_id_ll_placeholder"));
        await(() -> placeholder.getVisibility() == View.GONE);
        FabTest.run(Duration.ofSeconds(1));
        assertTrue(picture.getDrawable() instanceof RoundedBitmapDrawable);
        // With a picture shown, the first channel turns into Save.
        assertEquals("Save", channel(channels, 0));
        // The user has let the game write to the storage.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With WRITE_EXTERNAL_STORAGE granted just above, saving toasts "Picture saved".
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
        // The second external channel also leads to the dialog offering the box.
        channels.performItemClick(channels.getChildAt(1), 1, 0);
        FabTest.run(Duration.ZERO);
        assertEquals("Get the game box", text(ShadowDialog.getLatestDialog(), "m4399_id_tv_dialog_title"));
    }

    /**
     * Label of the grid's child at position, so that item must already be laid out as a child.
     */
    private static String channel(GridView channels, int position) {
        return ((TextView) channels.getChildAt(position).findViewById(ResUtils.getIdRes("m4399_ope_share_item_tv"))).getText().toString();
    }
}
