// Stand-in for the face SDK's verify status (com.tencent.cloud.huiyansdkface): the verify modes.
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode {
        GRADE, REFLECTION, ACT
    }
}
