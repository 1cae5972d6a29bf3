/*
 * Presents a share sheet with two grids of channels, one for in-platform targets and one for
 * outside targets, and hands each tap to SharePresenter, which calls back into this class through
 * ShareView. The ShareInfo arrives serialized in the arguments and is read in isStateValid before
 * initViews builds the grids from the link lists, falling back to the picture lists when a link
 * list is empty. When only picture channels exist, the picture is preloaded shortly after setup. A
 * successful download sets imageMode, caches the bitmap to disk, and makes later share intents
 * carry an image URI. Sharing starts an explicit intent for a result, and any result closes the
 * activity. A TaskScheduler timer guards each download, and dismissAndRelease tears down the
 * dialog, image view and timer from whichever path ends first.
 */
package cn.m4399.operate.main.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.TraceBuilder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TaskScheduler;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.LoadingDialog;
import cn.m4399.operate.support.network.AllowSameURLNetworkImageView;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;

import java.io.File;
import java.util.ArrayList;

public class ShareDialogFragment extends AbsFragment implements ShareView {
    /**
     * Bundle key under which the caller stores the serialized ShareInfo; isStateValid reads it
     * back.
     */
    static String shareEntityKey = "key_share_entity";
    /**
     * Filled from the arguments in isStateValid; initViews dereferences it, so it must be non-null
     * by then.
     */
    private ShareImages.ShareInfo shareInfo;

    private SharePresenter presenter;

    private GridView internalGrid;
    private GridView externalGrid;
    private ChannelAdapter internalAdapter;
    private ChannelAdapter externalAdapter;

    /**
     * Last downloaded bitmap, set in the image filter; the "save" action passes it on, so saving
     * before any download succeeds hands over null and the gallery save reports failure.
     */
    private Bitmap shareBitmap;
    /**
     * True only after a picture download succeeds and reset to false on failure; it switches
     * buildShareIntent between image and game content.
     */
    private boolean imageMode;

    /**
     * Timer and listener for the current download; dismissAndRelease nulls both together, so a
     * later call skips the cancel step.
     */
    private TaskScheduler downloadTask;
    private TaskScheduler.TaskListener downloadListener;

    /**
     * Wraps the cached file in a content URI under this app's FileProvider authority (package name
     * plus ".operate.FileProvider") and grants the target package read access, since the receiving
     * app cannot open the cache path itself.
     */
    private Uri getShareFileUri(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".operate.FileProvider", file);
        context.grantUriPermission("com.m4399.gamecenter", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    /**
     * Runs a timer alongside the image load. If the elapsed time reaches the listener's limit
     * first, it shows the download-error toast, tears everything down and reports FAILURE. A load
     * that finishes earlier calls dismissAndRelease, which cancels this timer.
     */
    private void startPictureDownload(final Dialog dialog, final AllowSameURLNetworkImageView view, final ResultCallback<Void> callback) {
        downloadTask = new TaskScheduler(1L);
        TaskScheduler.TaskListener listener = new TaskScheduler.TaskListener(10L) {
            @Override
            public void onProgress(boolean canceled, long timeElapsed, long timeRemaining, long total) {
                if (timeElapsed >= limit) {
                    ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_share_pic_down_error"));
                    dismissAndRelease(dialog, view);
                    callback.onResult(Result.FAILURE);
                }
            }
        };
        // Kept so dismissAndRelease can detach exactly this listener.
        downloadListener = listener;
        downloadTask.addListener(listener);
        downloadTask.start();
    }

    /**
     * Each divider is hidden only when both its picture list and its link list are empty: no
     * internal pictures and no internal links gives GONE, while one entry in either keeps it
     * VISIBLE.
     */
    private void updateDividers(ArrayList<ShareImages.ShareChannel> internalPictures, ArrayList<ShareImages.ShareChannel> externalPictures, ArrayList<ShareImages.ShareChannel> internalLinks, ArrayList<ShareImages.ShareChannel> externalLinks) {
        // Hide separate line.
        findView(ResUtils.getIdRes("m4399_ope_id_share_internal_line"))
                .setVisibility(internalPictures.size() <= 0 && internalLinks.size() <= 0 ? View.GONE : View.VISIBLE);
        findView(ResUtils.getIdRes("m4399_ope_id_share_external_line"))
                .setVisibility(externalPictures.size() <= 0 && externalLinks.size() <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * @return True: should load the picture from network.
     */
    private boolean isPictureOnly() {
        // For example, 0 links and 2 external pictures returns true, while a single internal link
        // returns false; initViews uses this to decide whether to preload.
        return (shareInfo.internalPictures.size() > 0 || shareInfo.externalPictures.size() > 0)
                && shareInfo.internalLinks.size() <= 0 && shareInfo.externalLinks.size() <= 0;
    }

    /**
     * Builds an explicit intent for the share action of the package set below, carrying the
     * content, the channel id and the session data that package needs.
     */
    private Intent buildShareIntent(String channel, String extras) {
        Intent intent = new Intent("com.m4399.gamecenter.action.SHARE");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("content_type", imageMode ? "image" : "game");
        intent.putExtra("to_channel", channel);

        if (imageMode) {
            String pic = shareInfo.pictureUrl;
            if (!TextUtils.isEmpty(pic) && getActivity() != null) {
                // Takes the last URL path segment and appends ".jpg" unless it already ends in
                // .jpg, .jpeg or .png, so "img/cover" becomes "cover.jpg". This must give the same
                // name saveBitmapToFile used for that URL, so the URI points at the cached file.
                // The URL needs a slash, because lastIndexOf returning -1 makes substring throw.
                pic = pic.substring(pic.lastIndexOf("/"))
                        .replace("/", "");
                pic = pic.endsWith(".jpg") || pic.endsWith(".jpeg") || pic.endsWith(".png") ? pic : pic + ".jpg";

                String cacheDir = Support.getOptions().getCacheDir();
                String dir = cacheDir + File.separator + "pictures";
                String filePath = dir + File.separator + pic;

                // We need to grant a temporary right for Gamebox.
                Uri uri = getShareFileUri(getActivity(), new File(filePath));
                intent.putExtra("image_uri", uri.toString());
            }
        } else {
            intent.putExtra("shareData", extras);
        }

        // Put on every path, so the receiver gets shareData in both image and game mode.
        intent.putExtra("shareData", extras);
        SdkProvider sdkProvider = SdkProvider.getInstance();
        // getUser() is dereferenced twice, so a user must be set before any share is built.
        intent.putExtra("uid", sdkProvider.getUser().uid);
        intent.putExtra("client_id", sdkProvider.getConfig().sdkInfo.clientId);
        intent.putExtra("access_token", sdkProvider.getUser().accessToken);
        intent.putExtra("device_id", SdkProvider.getInstance().getDeviceIdentifier());

        intent.putExtra("intent_external_trace",
                new TraceBuilder().add(getString(ResUtils.getStringId("m4399_ope_share_trace"))).build());

        return intent;
    }

    /**
     * Called from the timeout, from the image filter or from the failure callback. The null checks
     * let repeated calls skip the dialog and timer work, but niv.release() runs on every call.
     */
    public void dismissAndRelease(Dialog pd, AllowSameURLNetworkImageView niv) {
        if (pd != null) {
            pd.dismiss();
        }
        niv.release();
        if (downloadTask != null && downloadListener != null) {
            downloadTask.cancel();
            downloadTask.removeListener(downloadListener);
            downloadTask = null;
            downloadListener = null;
        }
    }

    @Override
    public void showChannels(ShareImages.ShareInfo info) {
        internalAdapter = new ChannelAdapter(internalGrid, info.internalPictures, ChannelViewHolder.class,
                ResUtils.getLayoutId("m4399_ope_share_channel_item"));
        externalAdapter = new ChannelAdapter(externalGrid, info.externalPictures, ChannelViewHolder.class,
                ResUtils.getLayoutId("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);
        externalGrid.setAdapter(externalAdapter);
        // Hide separate line.
        findView(ResUtils.getIdRes("m4399_ope_id_share_internal_line"))
                .setVisibility(info.internalPictures.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMessage(String message) {
        ActivityUtils.showToast(message);
    }

    @Override
    public void shareTo(String channel, ShareImages.ShareInfo info) {
        if (!Checks.isGameCenterInstalled()) {
            new GameBoxDownloader().downloadDefault(getActivity(), false,
                    ResUtils.getStringId("m4399_ope_share_trace"));
            return;
        }

        Intent intent = buildShareIntent(channel, info.config);

        // Check whether use GameCenter.
        if (!Checks.canResolveIntent(intent)) {
            new GameBoxDownloader().downloadDefault(getActivity(), true,
                    ResUtils.getStringId("m4399_ope_share_trace"));
            return;
        }

        // Check whether the social app is installed.
        switch (channel) {
            case "qq":
            case "qzone":
                if (!Checks.isQQInstalled()) {
                    ActivityUtils.showToast(info.notQqMessage);
                    return;
                }
                break;
            case "wxpyq":
            case "wxhy":
                if (!Checks.isWeChatInstalled()) {
                    ActivityUtils.showToast(info.notWeixinMessage);
                    return;
                }
                break;
        }

        if (!Checks.isActivityAlive(getActivity())) return;

        Logger2.logDebugFormatted("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras());

        // Request code 0; onActivityResult closes the activity whatever comes back.
        startActivityForResult(intent, 0);
    }

    @Override
    public void bindChannelClicks(final ShareImages.ShareInfo info, final ArrayList<ShareImages.ShareChannel> internalChannels, final ArrayList<ShareImages.ShareChannel> externalChannels) {
        internalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Share via internal channels.
                presenter.share(internalChannels.get(position).func, info);
            }
        });
        externalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // "make" downloads the picture and swaps to the picture channels, "save" stores
                // the current shareBitmap, and any other id is shared through that channel.
                String func = externalChannels.get(position).func;
                if (func.equals("make")) {
                    // Make picture.
                    presenter.loadAndShowPicture(info);
                } else if (func.equals("save")) {
                    // Save picture.
                    presenter.savePicture(getContext(), shareBitmap, info);
                } else {
                    // Share via external channels.
                    presenter.share(func, info);
                }
            }
        });
    }

    @Override
    public void downloadPicture(final ShareImages.ShareInfo info, final ResultCallback<Void> callback) {
        // Both a null and an empty URL fail at once, without a dialog or timer.
        if (TextUtils.isEmpty(info.pictureUrl)) {
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_share_pic_down_error"));
            imageMode = false;
            callback.onResult(Result.FAILURE);
            return;
        }
        final AllowSameURLNetworkImageView niv = (AllowSameURLNetworkImageView) findView(ResUtils.getIdRes("m4399_ope_id_niv"));
        final LoadingDialog pictureProgress = LoadingDialog.show(getActivity(),
                ResUtils.getStringId("m4399_ope_share_pic_progress"));

        // The timer starts before the load so the timeout also covers a load that never calls
        // back.
        startPictureDownload(pictureProgress, niv, callback);

        ImageLoader.createLoader(3).withUrl(info.pictureUrl).withFilters(new ImageLoader.DrawableFilter() {
            @Override
            public Drawable apply(BitmapDrawable dw) {
                // Runs when the load yields a bitmap. It keeps the raw bitmap for saving and
                // sharing, and shows an 8dp rounded copy.
                shareBitmap = dw.getBitmap();

                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(ResUtils.getResources(), shareBitmap);
                roundDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F,
                        ResUtils.getResources().getDisplayMetrics()));
                roundDrawable.setAntiAlias(true);
                roundDrawable.setDither(true);

                // Caching comes before imageMode is set, so a share in image mode finds the file
                // whose URI buildShareIntent builds.
                presenter.cachePicture(info.pictureUrl, shareBitmap);
                imageMode = true;
                callback.onResult(Result.SUCCESS);
                // Teardown cancels the timer here, so a timeout cannot later report FAILURE for
                // this load.
                dismissAndRelease(pictureProgress, niv);
                findView(ResUtils.getIdRes("m4399_ope_id_ll_placeholder"))
                        .setVisibility(View.GONE);

                return roundDrawable;
            }
        }).withCallback(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_share_pic_down_error"));
                imageMode = false;
                callback.onResult(Result.FAILURE);
                dismissAndRelease(pictureProgress, niv);
            }
        }).displayInto(niv);
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.getLayoutId("m4399_ope_share_layout");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code and result close the share activity.
        super.onActivityResult(requestCode, resultCode, data);
        closeActivity();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onDestroy() {
        // Restores the orientation from the SDK config that initViews locked to portrait; this is
        // skipped once the activity is gone.
        if (Checks.isActivityAlive(getActivity())) {
            getActivity().setRequestedOrientation(SdkHolder.getInstance().getConfig().getOrientation());
        }
        super.onDestroy();
    }

    @Override
    protected boolean isStateValid() {
        // Loads shareInfo from the arguments before the base class decides whether the state is
        // valid; initViews relies on it being set here.
        Bundle bundle = getArguments();
        if (bundle != null) {
            shareInfo = (ShareImages.ShareInfo) bundle.getSerializable(shareEntityKey);
        }

        return super.isStateValid();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void initViews() {
        Activity activity = getActivity();
        if (activity != null) {
            // Turns off the transition animation, sets the dialog background and locks portrait;
            // onDestroy undoes the orientation lock.
            activity.overridePendingTransition(0, 0);
            activity.getWindow().setBackgroundDrawableResource(ResUtils.getDrawableId("m4399_ope_share_dialog_bg"));
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        presenter = new SharePresenter(this);
        ShareImages.ShareInfo shareInfo = this.shareInfo;

        TextView title = (TextView) findView(ResUtils.getIdRes("m4399_ope_id_tv_share_title"));
        title.setText(shareInfo.title);

        internalGrid = (GridView) findView(ResUtils.getIdRes("m4399_ope_id_gv_share_internal"));
        // Link lists take priority, and a picture list is shown only when the matching link list
        // is empty; the same choice is repeated for bindChannelClicks below so positions line up.
        internalAdapter = new ChannelAdapter(internalGrid, shareInfo.internalLinks.size() > 0 ? shareInfo.internalLinks : shareInfo.internalPictures, ChannelViewHolder.class,
                ResUtils.getLayoutId("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);

        externalGrid = (GridView) findView(ResUtils.getIdRes("m4399_ope_id_gv_share_external"));
        externalAdapter = new ChannelAdapter(externalGrid, shareInfo.externalLinks.size() > 0 ? shareInfo.externalLinks : shareInfo.externalPictures, ChannelViewHolder.class,
                ResUtils.getLayoutId("m4399_ope_share_channel_item"));
        externalGrid.setAdapter(externalAdapter);

        updateDividers(shareInfo.internalPictures, shareInfo.externalPictures, shareInfo.internalLinks, shareInfo.externalLinks);

        TextView cancel = (TextView) findView(ResUtils.getIdRes("m4399_ope_id_tv_share_cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        bindChannelClicks(shareInfo,
                shareInfo.internalLinks.size() > 0 ? shareInfo.internalLinks : shareInfo.internalPictures,
                shareInfo.externalLinks.size() > 0 ? shareInfo.externalLinks : shareInfo.externalPictures);

        // Preload the picture shortly after the views are set up.
        cancel.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If there is pictures to share only, download the picture first.
                if (isPictureOnly()) {
                    // The preload ignores its result, but a success still sets imageMode,
                    // shareBitmap and the cached file for later shares.
                    presenter.preloadPicture(ShareDialogFragment.this, ShareDialogFragment.this.shareInfo);
                }
            }
        }, 300L);
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() != null) {
            // Also turns off the exit animation, as initViews did for the entry.
            getActivity().overridePendingTransition(0, 0);
        }
    }
}
