package cn.m4399.operate;

/**
 * Callbacks the SDK offers the game.
 */
public class OperateCallbacks {

    /**
     * Told once when a recharge ends: success, the PayStatus code and its details.
     */
    public interface PayResultListener {
        void onPayFinished(boolean success, int resultCode, String message);
    }
}
