package cn.m4399.operate;

/**
 * Failure of a request sent along an Interceptor chain, by SDK error code.
 */
public class SdkError {
    public final int code;

    private SdkError(int code) {
        this.code = code;
    }

    public static SdkError of(int code) {
        return new SdkError(code);
    }
}
