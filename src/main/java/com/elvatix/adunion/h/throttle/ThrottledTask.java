/*
 * Base for rate-limited operations: isThrottled returns true when fewer than intervalMillis ms
 * have passed since the last allowed call, and only allowed calls move lastTickMillis. With 1000
 * ms, calls at 5000, 5600 and 6000 return false, true and false.
 */
package com.elvatix.adunion.h.throttle;

/**
 * <b>title ：</b> 操作被限制实体类<p>
 * <b>description ：</b> 调用isThrottled方法，传入需要限制的操作时间间隔，若该间距在被调用的合理时间间隔内，返回true，外部应该停止发起本次操作<p>
 */
public abstract class ThrottledTask{

    protected long intervalMillis;
    protected long lastTickMillis = 0L;

    protected abstract String getTag();

    /**
     * 判断该操作是否被限制
     * @param intervalMillis 配置的操作需要间隔的毫秒值
     * @return 返回true，则表示指定时间内外界已接收到过该操作，请 return;
     */
    protected boolean isThrottled(long intervalMillis) {
        long currentTickMillis = System.currentTimeMillis();
        if (currentTickMillis - this.lastTickMillis < intervalMillis) {
            return true;
        }
        this.lastTickMillis = currentTickMillis;
        return false;
    }

}
