/*
 * Requests label content from the label endpoint and opens RealNameAuthDialog with it. A second
 * request fetches the label used for the under-18 confirmation. Both send the device parameters
 * plus the user state and a label key, and differ only in the key and in how the reply is parsed.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.OkLabel;
import cn.m4399.operate.TextPopup;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;

public class RealNameAuth {
    /**
     * Nothing is shown if the fetch fails. A non-200 reply ends at a toast in fetchAuthLabel, and
     * a forwarded reply that is not successful is dropped here.
     */
    public static void showAuthDialog(Activity activity) {
        fetchAuthLabel(new ResultCallback<JsonResponseHandler>() {
            @Override public void onResult(Result<JsonResponseHandler> result) {
                if (result.isSuccess()) {
                    TextPopup bindPopup = new TextPopup();
                    bindPopup.parse(result.getData().getJson());
                    RealNameAuthDialog dialog = new RealNameAuthDialog(activity, bindPopup);
                    // The close button only dismisses. No close callback is set, so the dialog
                    // shows its default account item.
                    dialog.setCloseListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    private static void fetchAuthLabel(final ResultCallback<JsonResponseHandler> callback) {
        // State and the label key are added into the map returned by getDeviceParams.
        HashMap<String, String> args = SdkProvider.getInstance().getDeviceParams();
        args.put("state", SdkProvider.getInstance().getUser().state);
        args.put("key", "sdk_smrz_window_v2");

        RequestBuilder.post()
                .setUrl("https://api.example/openapiv2/label-index.html")
                .addBodyParams(args)
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override public void onResult(Result<JsonResponseHandler> result) {
                        // Only code 200 reaches the caller; any other code ends at a toast with
                        // the reply message.
                        if (result.getCode() == 200) {
                            callback.onResult(result);
                        } else {
                            ActivityUtils.showToast(result.getMessage());
                        }
                    }
                });
    }

    static void fetchOkLabel(final ResultCallback<OkLabel> callback) {
        HashMap<String, String> args = SdkProvider.getInstance().getDeviceParams();
        args.put("state", SdkProvider.getInstance().getUser().state);
        args.put("key", "sdk_smrz_window_ok");

        RequestBuilder.post()
                .setUrl("https://api.example/openapiv2/label-index.html")
                .addBodyParams(args)
                .sendAs(OkLabel.class, new ResultCallback<OkLabel>() {
                    @Override public void onResult(Result<OkLabel> result) {
                        // Every result, failed or not, is forwarded; VerifyResultCallback decides
                        // what a failure means.
                        callback.onResult(result);
                    }
                });
    }
}
