package cn.m4399.operate;

import java.util.UUID;

/**
 * The SDK session: a new id each time the SDK starts.
 */
public class SessionManager {
    private String sessionId = "";

    public void init() {
        sessionId = UUID.randomUUID().toString().replace("-", "");
    }

    public String getSessionId() {
        return sessionId;
    }
}
