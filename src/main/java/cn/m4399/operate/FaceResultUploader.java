/*
 * Posts one face verification outcome to the result endpoint and hands the parsed
 * FaceUploadResponse to the caller's callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.ResultCallback;

/**
 * Sends the face SDK's answer with the verify arguments to the server.
 */
class FaceResultUploader {
    static void uploadResult(FaceDetectResult result, FaceConfig config, FaceVerifyArgs args,
                             ResultCallback<FaceUploadResponse> callback) {
        ParamMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // The verify arguments are added after the device parameters, so they replace any device
        // value with the same key.
        params.putAll(args.toParams());
        // The client id, business type and the SDK's code and message are added last.
        params.with("appid", config.id).with("group", config.bsType)
                .with("code", String.valueOf(result.code)).with("message", result.getMessage());
        RequestBuilder.post()
                .setUrl("https://service.api.example/facedetector/result.html")
                .addBodyParams(params)
                .sendAs(FaceUploadResponse.class, callback);
    }
}
