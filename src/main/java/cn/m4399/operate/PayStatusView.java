package cn.m4399.operate;

/**
 * The page a pay-status presenter draws on: refresh shows the page for the current result, finish
 * ends the payment.
 */
public interface PayStatusView {
    void refresh();

    void onFinish();
}
