// Stand-in for the face SDK's error (com.tencent.cloud.huiyansdkface): a code and its description.
package com.tencent.cloud.huiyansdkface.facelight.api.result;

public class WbFaceError {
    private final String code;
    private final String desc;

    public WbFaceError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "WbFaceError{code=" + code + ", desc=" + desc + "}";
    }
}
