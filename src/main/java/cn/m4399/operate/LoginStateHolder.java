/*
 * Holds login-related network state: a static set of URLs shared by every instance, and a response
 * parser that judges success by the JSON body alone.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashSet;
import org.json.JSONObject;
import java.util.Set;

class LoginStateHolder {
    protected static final Set<String> pendingUrls = new HashSet<>();
    private LoginStateHolder.NetworkCallback listener;

    boolean isIdle() {
        if (this.listener != null) {
            throw null;
        }
        return false;
    }

    private static class NetworkCallback implements ResponseParser {
        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // The HTTP status is not looked at. Success means a JSON "code" of 200.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
        }
    }
}
