/*
 * Routes user actions from the share sheet to ShareView callbacks and ShareImages file helpers,
 * holding no state beyond the view. Loading a picture on demand swaps the grids to the picture
 * channels only on success. Preloading downloads the picture and discards the result, though the
 * view's download side effects still apply.
 */
package cn.m4399.operate.main.share;

import android.content.Context;
import android.graphics.Bitmap;

import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class SharePresenter {
    private final ShareView view;

    public SharePresenter(ShareView view) {
        this.view = view;
    }

    void savePicture(Context context, Bitmap bitmap, final ShareImages.ShareInfo info) {
        ShareImages.savePictureToGallery(context, bitmap, info.pictureUrl, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // Picks the configured success or failure text; either may be null or empty if the
                // response lacked it.
                view.showMessage(result.isSuccess() ? info.saveSuccessMessage : info.saveFailMessage);
            }
        });
    }

    void loadAndShowPicture(final ShareImages.ShareInfo info) {
        view.downloadPicture(info, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // On failure the grids stay on their current channels.
                if (!result.isSuccess()) return;
                // Replace the internal and external channels as the pictures.
                view.showChannels(info);
                view.bindChannelClicks(info, info.internalPictures, info.externalPictures);
            }
        });
    }

    void preloadPicture(final AbsFragment fragment, final ShareImages.ShareInfo info) {
        view.downloadPicture(info, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // Just caching it.
            }
        });
    }

    void cachePicture(String url, Bitmap bitmap) {
        // Clear pictures first.
        ShareImages.clearPictures();
        ShareImages.saveBitmapToFile(url, bitmap);
    }

    void share(String channel, final ShareImages.ShareInfo info) {
        view.shareTo(channel, info);
    }
}
