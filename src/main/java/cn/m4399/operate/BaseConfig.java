package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the one-key login page config: the extra parameters sent with the login exchange.
 */
public class BaseConfig {
    private final Map<String, String> params = new HashMap<>();

    public Map<String, String> getParams() {
        return params;
    }
}
