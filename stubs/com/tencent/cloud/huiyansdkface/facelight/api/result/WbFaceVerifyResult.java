// Stand-in for the face SDK's verify result (com.tencent.cloud.huiyansdkface).
package com.tencent.cloud.huiyansdkface.facelight.api.result;

/**
 * The SDK's result also carries the order number and the liveness and similarity scores; this stub
 * keeps only success and the error.
 */
public class WbFaceVerifyResult {
    private final boolean success;
    private final WbFaceError error;

    public WbFaceVerifyResult(boolean success, WbFaceError error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public WbFaceError getError() {
        return error;
    }
}
