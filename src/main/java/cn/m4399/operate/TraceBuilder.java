package cn.m4399.operate;

import android.text.TextUtils;

/**
 * The trace handed to the game box: where the user came from, the parts joined by "-".
 */
public class TraceBuilder {
    private final StringBuilder trace = new StringBuilder();

    public TraceBuilder add(String part) {
        if (!TextUtils.isEmpty(part)) {
            trace.append(trace.length() == 0 ? "" : "-").append(part);
        }
        return this;
    }

    public String build() {
        return trace.toString();
    }
}
