package cn.m4399.operate;

import cn.m4399.operate.util.ResultCallback;

/**
 * A start gate: start runs its check, and the callback hears whether the game may go on.
 */
public interface ActivationContract {
    void start();

    void setCallback(ResultCallback<Void> callback);
}
