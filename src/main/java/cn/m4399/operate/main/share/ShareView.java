/*
 * Callbacks that SharePresenter drives and ShareDialogFragment implements; downloadPicture must
 * report SUCCESS or FAILURE, which decides whether the presenter swaps the grids.
 */
package cn.m4399.operate.main.share;

import cn.m4399.operate.util.ResultCallback;

import java.util.ArrayList;

interface ShareView {
    void showChannels(ShareImages.ShareInfo info);

    void showMessage(String message);

    void shareTo(String channel, ShareImages.ShareInfo info);

    void bindChannelClicks(ShareImages.ShareInfo shareInfo, final ArrayList<ShareImages.ShareChannel> internalLinks, final ArrayList<ShareImages.ShareChannel> externalLinks);

    void downloadPicture(ShareImages.ShareInfo info, final ResultCallback<Void> callback);
}
