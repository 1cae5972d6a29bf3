// Stand-in for the face SDK (com.tencent.cloud.huiyansdkface), a sign-in style verification
// service: initSdk signs in with the input data (every field given, or a failed login naming the
// first missing one); the verification then passes for the signed-in face id. No camera, no
// network.
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {
    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();
    private InputData session;

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    /**
     * The login listener is called before initSdk returns, unlike the SDK, whose login goes over
     * the network and answers later.
     */
    public void initSdk(Activity activity, Bundle data, WbCloudFaceVerifyLoginListener listener) {
        InputData input = (InputData) data.getSerializable("inputData");
        String missing = input == null ? "inputData" : input.missing();
        if (missing != null) {
            listener.onLoginFailed(new WbFaceError("11000", "missing " + missing));
            return;
        }
        session = input;
        listener.onLoginSuccess();
    }

    public void startWbFaceVerifySdk(Activity activity, WbCloudFaceVerifyResultListener listener) {
        if (session == null) {
            listener.onFinish(new WbFaceVerifyResult(false, new WbFaceError("11001", "not logged in")));
            return;
        }
        listener.onFinish(new WbFaceVerifyResult(true, null));
    }

    public void release() {
        session = null;
    }

    public static class InputData implements Serializable {
        final String faceId, agreementNo, appId, appVersion, nonce, userId, sign, licence;
        final FaceVerifyStatus.Mode mode;

        public InputData(String faceId, String agreementNo, String appId, String appVersion, String nonce,
                         String userId, String sign, FaceVerifyStatus.Mode mode, String licence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.appId = appId;
            this.appVersion = appVersion;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.mode = mode;
            this.licence = licence;
        }

        String missing() {
            String[][] fields = {{"faceId", faceId}, {"agreementNo", agreementNo}, {"appId", appId},
                    {"userId", userId}, {"sign", sign}, {"licence", licence}};
            for (String[] f : fields) {
                if (f[1] == null || f[1].isEmpty()) return f[0];
            }
            return mode == null ? "mode" : null;
        }
    }
}
