package cn.m4399.operate;

/**
 * 回调接口。
 */
public interface ResultListener {

    /**
     * 结果回调方法。
     *
     * @param state 状态码
     * @param msg   描述信息
     * @param extra 额外信息
     */
    void onResult(int state, String msg, String extra);
}
