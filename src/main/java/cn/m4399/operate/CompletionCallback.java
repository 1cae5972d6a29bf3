package cn.m4399.operate;

/**
 * The game's callback for the SDK start: told once the SDK state has changed, success or not.
 */
public interface CompletionCallback {
    void onComplete();
}
