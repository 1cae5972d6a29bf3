// Stand-in for the Kuaishou commercial logger's event (com.kwai.adclient.kscommerciallogger.model); not rebuilt.
package com.kwai.adclient.kscommerciallogger.model;

import org.json.JSONObject;

public class LogEvent {
    public static class Param {
        public String value;
    }

    public static class Source {
        private final String value;

        public Source(String value) { this.value = value; }

        public String getValue() { return value; }
    }

    private final String type;
    private final Param param = new Param();
    private final Source source;
    private JSONObject payload, meta;

    public LogEvent(String type, String source, JSONObject payload, JSONObject meta) {
        this.type = type;
        this.source = new Source(source);
        this.payload = payload;
        this.meta = meta;
    }

    public String getType() { return type; }

    public Param getParam() { return param; }

    public Source getSource() { return source; }

    public JSONObject getPayload() { return payload; }

    public JSONObject getMeta() { return meta; }

    /** Missing parts become empty objects. */
    public void normalize() {
        if (payload == null) payload = new JSONObject();
        if (meta == null) meta = new JSONObject();
    }

    @Override
    public String toString() {
        return "{type=" + type + ", source=" + source.getValue() + ", payload=" + payload + ", meta=" + meta + "}";
    }
}
