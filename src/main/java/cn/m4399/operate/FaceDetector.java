/*
 * Sends a face detection request. Device params from SdkProvider are extended with the config's
 * platform, id and group, the user's uid, order number and passthrough value, and a timestamp. The
 * result is posted, parsed into FaceVerifyArgs and handed to the callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.ResultCallback;

/*
 * 用户人脸检测逻辑部分
 *
 * */

public class FaceDetector {

    public void requestFaceDetection(FaceConfig config,
                                     FaceVerifyRequest user,
                                     ResultCallback<FaceVerifyArgs> callback) {
        ParamMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // with() chains entries onto the map returned by getDeviceParams.
        params.with("platform", String.valueOf(config.platform)).with("appid", config.id)
                .with("group", config.bsType).with("uid", user.uid).with("orderNo", user.orderNo)
                .with("passthrogh", user.getPassthrough())
                .with("time", String.valueOf(System.currentTimeMillis()));
        RequestBuilder.post()
                .setUrl("https://service.api.example/facedetector/index.html")
                .addBodyParams(params)
                .sendAs(FaceVerifyArgs.class, callback);
    }

}
