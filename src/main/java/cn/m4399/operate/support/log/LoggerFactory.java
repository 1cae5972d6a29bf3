package cn.m4399.operate.support.log;

/**
 * Makes the SDK's tagged loggers; logger is the shared one for parts without their own.
 */
public class LoggerFactory {
    public static final Logger2 logger = create("Operate");

    public static Logger2 create(String tag) {
        return new Logger2(tag);
    }

    public static Logger2 getLogger(String tag) {
        return create(tag);
    }

    public static Logger2 get(String tag) {
        return create(tag);
    }
}
