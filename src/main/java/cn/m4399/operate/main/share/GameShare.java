/*
 * Runs as one asynchronous chain. A POST carrying the device parameters comes first, and its
 * callback then launches the activity with the parsed reply.
 */
package cn.m4399.operate.main.share;

import android.os.Bundle;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Opens the game share sheet: asks the game server for the share information and shows
 * ShareDialogFragment with it in OperateActivity, over the SDK's top activity. A failed request
 * is toasted.
 */
public class GameShare {
    public static void show() {
        RequestBuilder.post()
                .setUrl("https://m.api.example/openapiv2/share-info.html")
                .addBodyParams(SdkProvider.getInstance().getDeviceParams())
                .sendAs(ShareImages.ShareInfo.class, new ResultCallback<ShareImages.ShareInfo>() {
                    @Override
                    public void onResult(Result<ShareImages.ShareInfo> result) {
                        // On failure the request's message is shown and nothing opens.
                        if (!result.isSuccess()) {
                            ActivityUtils.showToast(result.getMessage());
                            return;
                        }
                        Bundle args = new Bundle();
                        // The parsed reply travels as a Serializable extra under the fragment's
                        // own key, so the fragment can read it from its arguments.
                        args.putSerializable(ShareDialogFragment.shareEntityKey, result.getData());
                        // The top activity is read when the reply arrives rather than when show
                        // was called, so the sheet opens over whatever is on top at that moment.
                        AbsActivity.newBuilder(SdkProvider.getInstance().getTopActivity(), OperateActivity.class)
                                .setEntryFragment(ShareDialogFragment.class)
                                .setExtras(args)
                                .start();
                    }
                });
    }
}
