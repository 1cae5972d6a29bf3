/*
 * Builds one router intent for the game box app through chained setters and starts it from an
 * activity. Each open, thread, page or video call sets routerUrl, so the last such call decides
 * the page, while extras from earlier calls stay on the intent. launch limits the intent to the
 * box package and, when nothing resolves it, can start the box download instead.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;

/**
 * Opens a page of the game box through its router; without the box, optionally offers its download.
 */
public class GameBoxLauncher {
    /**
     * Shared by all setters, so one launcher builds one jump.
     */
    private final Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
    private int sourceRes;
    private boolean fallback;

    public static boolean isGameBoxInstalled(String action) {
        return Checks.canResolveAction(action, "com.m4399.gamecenter");
    }

    public GameBoxLauncher setSource(int sourceRes) {
        this.sourceRes = sourceRes;
        // The source is sent as the resource's text, while the id itself is kept for the download
        // fallback.
        intent.putExtra("intent.from", ResUtils.getString(sourceRes));
        return this;
    }

    public GameBoxLauncher openHome() {
        intent.putExtra("routerUrl", "home");
        return this;
    }

    public GameBoxLauncher openGame(int gameId) {
        intent.putExtra("routerUrl", "gameDetail");
        intent.putExtra("intent.extra.game.id", gameId);
        return this;
    }

    public GameBoxLauncher forUpgrade() {
        intent.putExtra("routerUrl", "gameDetail");
        // Points the box at this app's own detail page, found by package name.
        intent.putExtra("intent.extra.game.package.name", Support.getContext().getPackageName());
        return this;
    }

    public GameBoxLauncher openThread(int forumId, int threadId, String title) {
        intent.putExtra("routerUrl", "thread");
        intent.putExtra("intent.extra.forum.id", forumId);
        intent.putExtra("intent.extra.thread.id", threadId);
        intent.putExtra("intent.extra.title", title);
        return this;
    }

    public GameBoxLauncher openPage(String url, String title) {
        intent.putExtra("routerUrl", "webView");
        intent.putExtra("intent.extra.url", url);
        intent.putExtra("intent.extra.title", title);
        return this;
    }

    public GameBoxLauncher setVideo(String icon, String video, String cover, long size, int duration) {
        intent.putExtra("routerUrl", "videoPublish");
        intent.putExtra("intent.extra.video.icon", icon);
        intent.putExtra("intent.extra.video.path", video);
        intent.putExtra("intent.extra.video.cover", cover);
        intent.putExtra("intent.extra.video.size", size);
        intent.putExtra("intent.extra.video.duration", duration);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return this;
    }

    public void publish(Activity activity, ResultCallback<Void> callback) {
        intent.setPackage("com.m4399.gamecenter");
        // Checked before launching, so the callback reports whether the box could handle the
        // intent; it is called right away, not after the page opens.
        boolean found = Checks.canResolveIntent(intent);
        launch(activity);
        callback.onResult(found ? Result.SUCCESS : Result.FAILURE);
    }

    public GameBoxLauncher setNewTask(boolean newTask) {
        if (newTask) {
            // Passing false adds nothing and leaves in place a flag set by an earlier call.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return this;
    }

    public GameBoxLauncher setFallback(boolean fallback) {
        this.fallback = fallback;
        return this;
    }

    public void launch(final Activity activity) {
        intent.setPackage("com.m4399.gamecenter");
        // Resolving and starting happen on the activity's UI thread, so launch may be called from
        // any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Checks.canResolveIntent(intent)) {
                    activity.startActivity(intent);
                } else if (fallback) {
                    new GameBoxDownloader().downloadDefault(activity, false, sourceRes);
                }
            }
        });
    }
}
