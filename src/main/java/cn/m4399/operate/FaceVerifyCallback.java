package cn.m4399.operate;

/**
 * Hears how a face verification ended: a code, its message and the order it belongs to.
 */
public interface FaceVerifyCallback {
    void onResult(int code, String message, String orderNo);
}
