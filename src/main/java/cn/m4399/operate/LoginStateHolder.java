package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashSet;
import java.util.Set;

class LoginStateHolder {
    /**
     * Static, so it is shared by every instance; HashSet has no synchronization of its own.
     */
    protected static final Set<String> pendingUrls = new HashSet<>();
    private LoginStateHolder.NetworkCallback listener;

    boolean isIdle() {
        if (this.listener != null) {
            throw null;
        }
        return false;
    }

    private static class NetworkCallback implements ResponseParser {
    }
}
