package cn.m4399.operate;

import cn.m4399.operate.util.Logger2;

/**
 * Records a named user action in the log.
 */
public class Analytics {
    public static void onEvent(String name) {
        Logger2.logDebug("event: " + name);
    }
}
