/*
 * Turns the face SDK's verify outcome into an event with a code and message, and posts it on the
 * default EventBus.
 */
package cn.m4399.operate;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import cn.m4399.operate.util.event.Event;
import cn.m4399.operate.util.event.EventBus;

/**
 * The face SDK's answer as a code (0: passed) and message; dispatch makes it known on the EventBus.
 */
public class FaceDetectResult extends Event {
    public static final FaceDetectResult SUCCESS = new FaceDetectResult(0, "success");
    public final int code;
    private final String message;

    public FaceDetectResult(int code, String message) {
        super(code);
        this.code = code;
        this.message = message;
    }

    public static FaceDetectResult fromResult(WbFaceVerifyResult result) {
        // A pass produces a new object with code 0, not the shared SUCCESS instance.
        return result.isSuccess() ? new FaceDetectResult(0, "success") : fromError(result.getError());
    }

    public static FaceDetectResult fromError(WbFaceError error) {
        int code;
        try {
            // Error codes arrive as strings; a non-numeric one such as "abc" becomes -1.
            code = Integer.parseInt(error.getCode());
        } catch (NumberFormatException e) {
            code = -1;
        }
        return new FaceDetectResult(code, error.getDesc());
    }

    public String getMessage() {
        return message;
    }

    /**
     * Posts on the default bus, where subscribers to this event type receive it.
     */
    public void dispatch() {
        EventBus.getDefault().post(this);
    }

    @Override
    public String toString() {
        return "FaceDetectResult{code=" + code + ", message=" + message + "}";
    }
}
