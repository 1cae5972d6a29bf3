// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api); the SDK is not rebuilt.
package com.baidu.mobads.sdk.api;

import java.util.HashMap;
import java.util.Map;

public class RequestParameters {
    public final Map<String, String> custExt;

    RequestParameters(Map<String, String> ext) {
        custExt = ext;
    }

    public static class Builder {
        private final Map<String, String> ext = new HashMap<>();

        public Builder addCustExt(String key, String value) { ext.put(key, value); return this; }
        public RequestParameters build() { return new RequestParameters(ext); }
    }
}
