/*
 * Sends the user's agreement to a game protocol version, building the body from the device
 * parameters plus version and uid. Two static fields steer resending: agreed decides whether
 * retryFetch may resend, and retryCount caps the resends at three.
 */
package cn.m4399.operate;

import java.util.HashMap;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.storage.PrefUtil;

public class GameProtocol {
    /**
     * Set true by a network error and false by a successful send; retryFetch resends only while it
     * is true.
     */
    private static boolean agreed;
    /**
     * Counts resends made by retryFetch; it starts at 0 and nothing here resets it, so the whole
     * process gets at most three.
     */
    private static int retryCount;

    /**
     * The version is saved right after sending, before any response arrives. retryFetch therefore
     * resends the latest version asked for. ProtocolDialog sends it when the user agrees.
     */
    static void requestAgreement(int version) {
        // The map from getDeviceParams gets version and uid added in place.
        final HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("version", String.valueOf(version));
        params.put("uid", SdkProvider.getInstance().getUser().uid);
        RequestBuilder.post()
                .setUrl("https://m.api.example/openapiv2/gameProtocol-agree.html")
                .addBodyParams(params)
                .sendAsync(new ResultCallback<Response>() {
                    @Override
                    public void onResult(Result<Response> result) {
                        if (result.isSuccess()) {
                            agreed = false;
                        } else if (result.isNetworkError()) {
                            agreed = true;
                            // While retryCount is still 0, a network error only sets the flag;
                            // automatic resends begin only after retryFetch has run once from
                            // outside.
                            if (retryCount > 0) {
                                retryFetch();
                            }
                        }
                    }
                });
        PrefUtil.putInt("key_game_protocol_version", version);
    }

    public static void retryFetch() {
        if (agreed && retryCount < 3) {
            // Falls back to version 0 when nothing was saved.
            requestAgreement(PrefUtil.getInt("key_game_protocol_version", 0));
            retryCount++;
        }
    }
}
