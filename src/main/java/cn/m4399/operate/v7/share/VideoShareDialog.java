/*
 * Shows a share sheet for one recorded video and sends it to the game-store app or to one of two
 * other apps. showShareDialog stores the path in a static field, looks up its record and opens the
 * dialog; initData shows a rounded cover and fills a one-row channel grid. A grid click checks the
 * network, then either runs the game-store flow (version check, PublishLimit duration check,
 * GameBoxLauncher publish) or calls shareToChannel. When no record exists yet, shareToChannel
 * starts background record creation and retries the lookup 500 ms later before sharing.
 */
package cn.m4399.operate.v7.share;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.m4399.operate.ActionHandler;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.PublishLimit;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.adapter.ItemAdapter;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.v7.share.ShareItemHolder.ShareItem;
import cn.m4399.operate.video.record.container.RecordManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoShareDialog extends BaseDialog {
    /**
     * Wrapped caller callback from showShareDialog: it gets FAILURE on close and SUCCESS from
     * shareToApp, and it is handed to the game-store publish call.
     */
    private final ResultCallback<Void> callback;
    /**
     * Null when no row existed for the path at open time; shareToChannel may fill it in later.
     */
    private VideoRecord record;
    /**
     * Set once background record creation has started. It stops a second start on repeated taps,
     * makes the delayed task re-read the record, and marks the record as created by this dialog
     * for openGameBox's cleanup.
     */
    private boolean pending;

    VideoShareDialog(Activity activity, VideoRecord record, ResultCallback<Void> callback) {
        super(activity, new AbsDialog.Builder()
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304"))
                .setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base"))
                .setMessage(ResUtils.getLayoutId("m4399_record_publish_dialog")));
        this.record = record;
        this.callback = callback;
        // The owner must be set because initData and shareToApp read it through getOwnerActivity.
        setOwnerActivity(activity);
    }


    // 分享给微信与QQ。
    private void shareToApp(String packageName, String className) {
        // Success is reported before the intent is sent, so the caller's record cleanup runs even
        // if the target app never opens.
        callback.onResult(Result.SUCCESS);

        Uri videoUri = Uri.fromFile(new File(record.mp4Path));
        // compatible with Android 7.0+
        if (DeviceUtils.sdkInt >= Build.VERSION_CODES.N) {
            String authority = getOwnerActivity().getApplicationInfo().packageName + "."
                    + Support.getOptions().authority + ".FileProvider";
            videoUri = FileProvider.getUriForFile(getOwnerActivity(), authority,
                    new File(record.mp4Path));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        shareIntent.setType("video/*");
        final ComponentName itemName = new ComponentName(packageName, className);
        // The explicit component sends the intent straight to the chosen app's activity, with no
        // chooser.
        shareIntent.setComponent(itemName);
        // Started from the SDK's top activity rather than from the dialog's owner.
        SdkProvider.getInstance().getTopActivity().startActivity(shareIntent);

        // stats
        StatHelper.report(packageName.equals("com.tencent.mobileqq") ? 105 : 106);
    }

    /**
     * Returns 0 when the file can't be opened; otherwise it returns the byte count that
     * available() reports on a fresh stream.
     */
    private long getFileSize(String path) {
        long size = 0;
        try {
            FileInputStream s = new FileInputStream(path);
            size = s.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Exports an app icon for the game-store publish call and returns its path. The file is cached
     * per game key in the op_video folder and reused when present. Otherwise the icon of the
     * package owning the top running task's top activity is written there. Any failure is
     * swallowed, and the path is returned even though no file was written.
     */
    private String saveAppIcon() {
        Context context = Support.getContext();
        final String dir = FileUtils.join(
                context.getExternalFilesDir(null).getAbsolutePath(), "op_video"
        );
        final String iconPath = FileUtils.join(
                dir, SdkProvider.getInstance().getConfig().game.key + "icon.jpg"
        );
        if (FileUtils.exists(iconPath)) {
            return iconPath;
        }

        try {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context
                    .ACTIVITY_SERVICE);
            // Asks for at most one task, the one in front.
            List<RunningTaskInfo> runningProcessInfoList = mActivityManager.getRunningTasks(1);
            RunningTaskInfo info = runningProcessInfoList.get(0);
            String targetPackageName = info.topActivity.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    targetPackageName, 0);
            Drawable applicationIcon = applicationInfo.loadIcon(packageManager);
            // Drawable => BitMap.
            Bitmap bitmap = ((BitmapDrawable) applicationIcon).getBitmap();
            // Save as file.
            File file = new File(iconPath);
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return iconPath;
    }

    /**
     * Returns the RecordManager singleton; its cache field serves record lookups, and it schedules
     * the delayed share in shareToChannel.
     */
    private static RecordManager getVideoCache() {
        return RecordManager.getInstance();
    }

    private void openGameBox(final Activity activity) {
        // 自 gamebox 6.7.0 版本开始支持
        if (ActionHandler.compareVersion(AppUtils.getGameCenterVersionName(), "6.7.0") >= 0) {
            // Limits load asynchronously; a failed load does nothing and shows the user no
            // message.
            PublishLimit.load(new ResultCallback<PublishLimit.Info>() {
                @Override
                public void onResult(Result<PublishLimit.Info> result) {
                    if (result.isSuccess()) {
                        // With no record yet, shareToChannel creates one and, after its delay,
                        // calls back into openGameBox with the record set.
                        if (record == null) {
                            shareToChannel(activity, "com.m4399.gamecenter", "");
                            return;
                        }
                        // 判断当前时常是否小于最小时常，小于最小时常则提示
                        if (Math.round(record.duration / 1000f) < result.getData().minDuration) {
                            ActivityUtils.showToast(result.getData().message);
                            if (pending) {
                                // 时长不够，且记录是本次生成的，则删除
                                getVideoCache().cache.delete(VideoShareDialog.this.record, false);
                            }
                            return;
                        }
                        // The rounded second count is passed on as the published duration.
                        shareToGameBox(activity, "com.m4399.gamecenter",
                                Math.round(record.duration / 1000f));
                    }
                }
            });
        } else {
            new GameBoxLauncher()
                    .setSource(ResUtils
                            .getStringId("m4399_ope_game_box_from_publish"))
                    .openHome().launch(activity);
        }
    }

    /**
     * Builds three fixed entries in order: the game store, then the two messaging apps. The column
     * count equals the entry count, so they sit in one row.
     */
    private void setupShareGrid(final Activity activity, GridView gridView) {
        // setup grid
        ArrayList<ShareItem> shareChannels = new ArrayList<>();
        shareChannels.add(new ShareItem(ResUtils
                .getString(ResUtils.getStringId("m4399_ope_share_game_store")),
                ResUtils.getDrawableId("m4399_ope_share_gamebox_icon")));
        shareChannels.add(new ShareItem(ResUtils
                .getString(ResUtils.getStringId("m4399_ope_share_qq")),
                ResUtils.getDrawableId("m4399_ope_share_qq_icon")));
        shareChannels.add(new ShareItem(ResUtils
                .getString(ResUtils.getStringId("m4399_record_publish_wechat")),
                ResUtils.getDrawableId("m4399_ope_share_weixin")));
        gridView.setNumColumns(shareChannels.size());
        gridView.setAdapter(
                new ItemAdapter(gridView, shareChannels,
                        ShareItemHolder.class, ResUtils.getLayoutId(
                        "m4399_ope_share_channel_item")));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every channel needs a network, so it is checked before any branch.
                if (!Checks.isNetworkAvailable()) {
                    ActivityUtils.showToastRes(
                            ResUtils.getStringId("m4399_network_error_no_connection"));
                    return;
                }

                // Share to channel.
                ShareItem item = (ShareItem) parent.getAdapter().getItem(position);
                // Entries are told apart by their localized label text, not by position, so the
                // three labels must stay distinct and match those used when the list was built.
                if (item.text.equals(ResUtils
                        .getString(ResUtils.getStringId("m4399_ope_share_game_store")))) {
                    // Without the game-store app installed, the default download flow starts
                    // instead of a share.
                    if (Checks.isGameCenterInstalled()) {
                        openGameBox(activity);
                    } else {
                        new GameBoxDownloader().downloadDefault(activity, false,
                                ResUtils.getStringId("m4399_ope_game_box_from_publish"));
                    }
                } else if (item.text.equals(ResUtils
                        .getString(ResUtils.getStringId("m4399_ope_share_qq")))) {
                    if (Checks.isQQInstalled()) {
                        // Each messaging target is sent to a fixed activity in its package; if
                        // that app is missing, a toast asks the user to install it.
                        shareToChannel(activity, "com.tencent.mobileqq",
                                "com.tencent.mobileqq.activity.JumpActivity");
                    } else {
                        ActivityUtils.showToastRes(
                                ResUtils.getStringId("m4399_ope_share_install_qq_worn"));
                    }
                } else if (item.text.equals(ResUtils
                        .getString(ResUtils.getStringId("m4399_record_publish_wechat")))) {
                    if (Checks.isWeChatInstalled()) {
                        shareToChannel(activity, "com.tencent.mm", "com.tencent.mm.ui.tools" +
                                ".ShareImgUI");
                    } else {
                        ActivityUtils.showToastRes(
                                ResUtils.getStringId("m4399_ope_share_install_wechat_worn"));
                    }
                }
            }
        });
    }

    // 分享到游戏盒
    private void shareToGameBox(Activity activity, String packageName, int duration) {
        // The icon is exported before any branching, so it is written even when the version
        // fallback below returns early.
        String appIcon = saveAppIcon();
        String videoPath = record.mp4Path;
        String videoCover = record.thumbnailPath;

        // 适配 Android 11，添加临时访问权限
        if (DeviceUtils.sdkInt >= Build.VERSION_CODES.R) {
            // 需要游戏盒 v6.8.0 以上版本才支持
            if (ActionHandler.compareVersion(AppUtils.getGameCenterVersionName(), "6.8.0") < 0) {
                new GameBoxLauncher()
                        .setSource(ResUtils
                                .getStringId("m4399_ope_game_box_from_publish"))
                        .openHome().launch(activity);
                return;
            }
            String authority =
                    activity.getApplicationInfo().packageName + "."
                            + Support.getOptions().authority + ".FileProvider";
            Uri videoUri = FileProvider.getUriForFile(activity, authority,
                    new File(videoPath));
            Uri iconUri = FileProvider.getUriForFile(activity, authority,
                    new File(appIcon));
            Uri coverUri = FileProvider.getUriForFile(activity, authority,
                    new File(videoCover));
            // Each grant gives only the named package read access to one URI.
            activity.grantUriPermission(packageName, videoUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(packageName, iconUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(packageName, coverUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // From here on, the three values are content URI strings rather than file paths.
            videoPath = videoUri.toString();
            videoCover = coverUri.toString();
            appIcon = iconUri.toString();
        }

        new GameBoxLauncher()
                .setSource(ResUtils.getStringId("m4399_ope_game_box_from_publish"))
                .setVideo(appIcon, videoPath, videoCover,
                        getFileSize(record.mp4Path),
                        duration)
                .publish(activity, callback);
        StatHelper.report(104);
    }

    /**
     * Shared by every instance: it is set by showShareDialog and read by initData, shareToChannel
     * and the wrapper callback. Opening a second dialog therefore points any dialog still open at
     * the newer path.
     */
    private static String videoPath;
    public static void showShareDialog(final Activity activity, String videoPath,
                                       final ResultCallback<Void> callback) {
        VideoShareDialog.videoPath = videoPath;
        // Records are looked up with the video path as key.
        final VideoRecord record = getVideoCache().cache.getByKey(videoPath);
        // Captured once; it stays true even if a record is created while the dialog is open.
        final boolean isNew = record == null;
        new VideoShareDialog(activity, record, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // The caller always hears the result first; cleanup runs only on success.
                callback.onResult(result);
                if (!result.isSuccess()){
                    return;
                }
                // After a successful share, the row for this path is removed when none existed at
                // open time or when the record has type 1; other records stay.
                if (isNew || record.type == 1) {
                    getVideoCache().cache.removeByKey(VideoShareDialog.videoPath);
                }
            }
        }).show();
        StatHelper.report(65);
    }

    private void shareToChannel(final Activity activity, final String packageName,
                                final String className) {
        // No record for this video yet: save one in the background.
        if (record == null && !pending) {
            // Type 0 is requested: the file is read on a background pool and a record is saved
            // when a positive duration is found.
            pending = true;
            getVideoCache().cache.generateThumbnail(videoPath, 0);
        }
        // Look the record up again after a short delay, then share it.
        getVideoCache().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without pending, the record from open time is kept and no lookup happens.
                if (pending) {
                    record = getVideoCache().cache.getByKey(videoPath);
                }
                if (record == null) {
                    return;
                }
                // The game-store package goes back through openGameBox, which now has a record for
                // its duration check; any other package gets the send intent.
                if (packageName.equals("com.m4399.gamecenter")) {
                    openGameBox(activity);
                } else {
                    shareToApp(packageName, className);
                }
            }
        }, 500);
    }

    @Override
    protected void initData() {
        setClickListener(ResUtils.getIdRes("m4399_ope_share_iv_close"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing reports FAILURE, so the wrapper callback skips record removal
                        // before the dialog is dismissed.
                        callback.onResult(Result.FAILURE);
                        dismiss();
                    }
                });

        GridView channels = findViewById(ResUtils.getIdRes("m4399_ope_share_gv_channel"));
        ImageView videoCover = findViewById(ResUtils.getIdRes("m4399_ope_share_iv_pic"));
        RoundedBitmapDrawable coverBitmap = null;
        // getFrameAtTime takes microseconds, so 500 picks a frame 0.5 ms into the video.
        if (record == null) {
            // 没有记录时直接从视频中取一帧作为封面
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(videoPath);
                Bitmap bitmap = media.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                coverBitmap = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources()
                        , bitmap);
            } catch (Exception e) {
                // Any failure leaves coverBitmap null, so the image view is cleared.
                e.printStackTrace();
            } finally {
                try {
                    media.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With a record, the cover is decoded from its saved thumbnail file.
            coverBitmap = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources()
                    , record.thumbnailPath);
        }
        if (coverBitmap != null) {
            // Rounds the corners with a 12 dp radius converted to pixels.
            coverBitmap.setCornerRadius(ResUtils.dipToPx(12.0F));
        }
        videoCover.setImageDrawable(coverBitmap);
        // The grid is wired last, and the owner activity is passed on to the channel flows.
        setupShareGrid(getOwnerActivity(), channels);
    }
}
