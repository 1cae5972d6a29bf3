/*
 * Writes to Android's Log under one tag, formatting with MessageFormat only when arguments are
 * given. The many names map onto Log levels: d, debug and logDebug go to debug; f goes to verbose;
 * log, format, info and logInfo go to info; warn goes to warn; and e, error, logError and
 * logErrorFormatted go to error.
 */
package cn.m4399.operate.support.log;

import android.util.Log;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Tagged logger with MessageFormat patterns ({0}, {1}...). It is a java.util.logging.Logger so it
 * can be handed to RequestBuilder.enableLogging; debug output is on when its level admits FINE.
 */
public class Logger extends java.util.logging.Logger {
    private final String tag;

    /**
     * No resource bundle is used; the tag serves as both the logger name and the Log tag.
     */
    protected Logger(String tag) {
        super(tag, null);
        this.tag = tag;
    }

    private static String text(String msg, Object... args) {
        // With no arguments the text passes through, so braces and quotes print as written. With
        // arguments, MessageFormat rules apply: a single quote escapes, and numbers are grouped by
        // locale, so ("{0} of {1}", 1234, "x") gives "1,234 of x" in an English locale.
        return args == null || args.length == 0 ? msg : MessageFormat.format(msg, args);
    }

    public boolean isDebugEnabled() {
        // None of the Log calls here check this, so they print at any level.
        return isLoggable(Level.FINE);
    }

    public void d(String msg, Object... args) {
        Log.d(tag, text(msg, args));
    }

    public void debug(String msg, Object... args) {
        Log.d(tag, text(msg, args));
    }

    public void logDebug(String msg, Object... args) {
        Log.d(tag, text(msg, args));
    }

    public void f(String msg, Object... args) {
        Log.v(tag, text(msg, args));
    }

    public void log(String msg, Object... args) {
        Log.i(tag, text(msg, args));
    }

    public void format(String msg, Object... args) {
        Log.i(tag, text(msg, args));
    }

    /**
     * A call with a single String argument binds here rather than to the varargs info, and prints
     * the text raw.
     */
    @Override
    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void info(String msg, Object... args) {
        Log.i(tag, text(msg, args));
    }

    public void logInfo(String msg, Object... args) {
        Log.i(tag, text(msg, args));
    }

    public void warn(String msg, Object... args) {
        Log.w(tag, text(msg, args));
    }

    public void warn(String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    public void logWarnFormatted(String msg, Object... args) {
        Log.w(tag, text(msg, args));
    }

    public void e(String msg, Object... args) {
        Log.e(tag, text(msg, args));
    }

    public void error(String msg, Object... args) {
        Log.e(tag, text(msg, args));
    }

    public void error(String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public void logError(String msg, Object... args) {
        Log.e(tag, text(msg, args));
    }

    public void logErrorFormatted(String msg, Object... args) {
        Log.e(tag, text(msg, args));
    }
}
