/*
 * Carries an operation's outcome as a numeric code, a success flag, a message and an optional
 * payload. SUCCESS and FAILURE are shared constants with codes 0 and 3.
 */
package cn.m4399.operate.util;

import android.support.annotation.StringRes;

import java.io.Serializable;

public class Result<Data> implements Serializable {
    public static final Result<Void> SUCCESS = new Result<>(0, true, "success");
    public static final Result<Void> FAILURE = new Result<>(3, false, "failed");
    private final int code;
    private final boolean success;
    private final String message;
    /**
     * Transient, so serialization keeps the code, flag and message, but a deserialized Result has
     * null data.
     */
    private transient Data data;

    public Result(int code, boolean success, @StringRes int messageId) {
        // The message string is resolved once, at construction, through ResUtils.
        this(code, success, ResUtils.getString(messageId));
    }

    public Result(int code, boolean success, String message) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    public Result(int code, boolean success, String message, Data data) {
        this(code, success, message);
        this.data = data;
    }

    /**
     * Copies the code, flag and message but not the data, so the copy's data stays null unless the
     * two-argument form sets it.
     */
    public Result(Result<?> r) {
        this.code = r.code;
        this.message = r.message;
        this.success = r.success;
    }

    public Result(Result<?> r, Data data) {
        this(r);
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public final Data getData() {
        return data;
    }

    public boolean isNetworkError() {
        // Codes 181 through 188 inclusive count as network errors, whatever the success flag says.
        return code >= 181 && code <= 188;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "Result{" +
                "mCode=" + code +
                ", mMessage='" + message + '\'' +
                ", mSuccess=" + success +
                ", mData=" + data +
                '}';
    }
}
