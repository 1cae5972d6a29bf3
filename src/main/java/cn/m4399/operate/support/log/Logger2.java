package cn.m4399.operate.support.log;

/**
 * The logger type most SDK parts hold; same output as Logger.
 */
public class Logger2 extends Logger {
    Logger2(String tag) {
        super(tag);
    }
}
