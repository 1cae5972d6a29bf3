package cn.m4399.operate;

/**
 * Follows a long task: start, progress values (e.g. bytes done and total) and the end with a code.
 */
public interface ProgressListener<T> {
    void onStart();

    void onProgress(long... values);

    void onFinished(int code, String msg, T data);
}
