package cn.m4399.operate.main.share;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.record.container.RecordingTest;

@RunWith(RobolectricTestRunner.class)
public class ShareSheetTest {

    @Test
    public void shareOpensItsSheetInTheOperateActivity() throws Exception {
        Activity game = RecordingTest.startGame();
        ShareImages.ShareInfo info = new ShareImages.ShareInfo();
        info.parse(new JSONObject("{\"detail\":{\"4399\":{\"feed\":{\"name\":\"feed\"}}}}"));
        Bundle args = new Bundle();
        args.putSerializable(ShareDialogFragment.shareEntityKey, info);
        AbsActivity.newBuilder(game, OperateActivity.class).setEntryFragment(ShareDialogFragment.class)
                .setExtras(args).start();
        Intent started = shadowOf(game).getNextStartedActivity();
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(OperateActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShareDialogFragment sheet = null;
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShareDialogFragment) sheet = (ShareDialogFragment) f;
        }
        assertNotNull(sheet);
    }
}
