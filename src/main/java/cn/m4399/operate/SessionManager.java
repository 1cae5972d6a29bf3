package cn.m4399.operate;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK session: a new id each time the SDK starts.
 */
public class SessionManager {
    private String sessionId = "";
    /**
     * Errors tasks met in this session; added from any thread.
     */
    public final List<Throwable> errors = new CopyOnWriteArrayList<>();

    public void init() {
        sessionId = UUID.randomUUID().toString().replace("-", "");
    }

    public String getSessionId() {
        return sessionId;
    }
}
