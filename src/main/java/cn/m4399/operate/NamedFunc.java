/*
 * Holds a name and a function string read from JSON, with empty strings for missing keys.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class NamedFunc {
    private String name;
    private String func;

    NamedFunc parse(JSONObject json) {
        // A null object yields a fresh instance with null fields, leaving this one untouched.
        if (json == null) return new NamedFunc();

        this.name = json.optString("name", "");
        this.func = json.optString("func", "");
        return this;
    }

    public String getName() {
        return name;
    }
}
