/*
 * Requests a face-verification popup from the server and turns the reply into a FaceVerifyData for
 * the caller. The FaceVerifyStatus named by the request key supplies the starting status code and
 * message, and a successful JSON reply is parsed over them. A failed request instead shows a
 * warning dialog whose one button exits the app, and the callback is not called. ActionScene pairs
 * each scene constant with a string value.
 */
package cn.m4399.operate.faceverify;

import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

import java.util.Map;

public class FaceVerifyRequester {

    public enum ActionScene {
        login("login"),
        play("play"),
        pay("pay"),
        setting("setting");

        public final String value;

        ActionScene(String v) {
            value = v;
        }
    }

    /**
     * Each constant fixes a code and a localized message. Codes 0 to 3 are what FaceVerifyData and
     * FaceVerifyDialog compare status against.
     */
    public enum FaceVerifyStatus {
        maintain("maintain") {
            @Override
            public String getMessage() {
                return ResUtils.getString(ResUtils.getStringId("m4399_ope_fv_status_maintain"));
            }

            @Override
            public int getCode() {
                return 0;
            }
        },
        success("success") {
            @Override
            public String getMessage() {
                return ResUtils.getString(ResUtils.getStringId("m4399_ope_fv_status_success"));
            }

            @Override
            public int getCode() {
                return 1;
            }
        },
        fail("fail") {
            @Override
            public String getMessage() {
                return ResUtils.getString(ResUtils.getStringId("m4399_ope_fv_status_fail"));
            }

            @Override
            public int getCode() {
                return 2;
            }
        },
        limit("limit") {
            @Override
            public String getMessage() {
                return ResUtils.getString(ResUtils.getStringId("m4399_ope_fv_status_limit"));
            }

            @Override
            public int getCode() {
                return 3;
            }
        };

        FaceVerifyStatus(String v) {
            label = v;
        }

        public abstract String getMessage();

        public abstract int getCode();

        final String label;
    }

    /**
     * key must be the name of a FaceVerifyStatus constant, or valueOf throws when the response
     * arrives. The device-params map returned by SdkProvider gets state, key and type added.
     */
    public static void requestFaceVerify(final DialogInterface dialog, final String key, String type, final ResultCallback<FaceVerifyData> callback) {
        final Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", key);
        params.put("type", type);
        // The reply is handled as JSON, and the callback below runs whether the request succeeded
        // or failed.
        RequestBuilder.post()
                .setUrl("https://api.example/openapiv2/faceDetect-index.html")
                .addBodyParams(params).sendAs(
                JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> result) {
                        // Seeding happens before the success check, so a reply only overlays what
                        // it carries. For example, key "fail" starts with code 2 and keeps it
                        // unless the reply's icon maps elsewhere.
                        FaceVerifyData data = new FaceVerifyData(FaceVerifyStatus.valueOf(key).getCode(),
                                FaceVerifyStatus.valueOf(key).getMessage());
                        if (result.isSuccess()) {
                            data.parseJson(result.getData().getJson());
                            callback.onResult(new Result<>(Result.SUCCESS, data));
                        } else {
                            // The warning opens over the current top activity, and its quit button
                            // exits the app through the top activity at click time.
                            new AppDialog(SdkProvider.getInstance().getTopActivity(),
                                    new AbsDialog.Builder()
                                            .setTitle3(ResUtils.getStringId("m4399_ope_warning"))
                                            .setNegativeButton(
                                                    ResUtils.getStringId("m4399_ope_quit_game"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            AppUtils.exitApp(SdkProvider.getInstance().getTopActivity());
                                                        }
                                                    }), ResUtils.getStringId("m4399_ope_anti_error")).show();
                        }
                        // The passed dialog, if any, is dismissed on both paths, after the
                        // callback or the warning.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }
}
