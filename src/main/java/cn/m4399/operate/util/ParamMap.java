/*
 * Insertion-ordered map with a chaining put, so toJson and join follow the order in which entries
 * were added.
 */
package cn.m4399.operate.util;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class ParamMap<K, V> extends LinkedHashMap<K, V> {
    public ParamMap<K, V> with(K key, V value) {
        this.put(key, value);
        return this;
    }

    public String toJson() {
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            for (Map.Entry<K, V> entry : entrySet()) {
                // Entries with a null key are skipped.
                if (entry.getKey() == null || entry.getKey() == null) continue;
                json.key(String.valueOf(entry.getKey())).value(entry.getValue());
            }
            json.endObject();
        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and whatever the stringer holds is
            // returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    public V valueOr(K key, V defaults) {
        V value = get(key);

        // A key mapped to null is treated like a missing key.
        return value != null ? value : defaults;
    }

    public String join(String... params) {
        StringBuilder result = new StringBuilder();
        // An empty or absent format falls back to the default, but an empty separator is kept;
        // e.g. {a=1, b=2} with the defaults gives 'a'='1', 'b'='2'.
        String format = params.length >= 1 && !TextUtils.isEmpty(params[0]) ? params[0] : "'%s'='%s'";
        String separator = params.length >= 2 ? params[1] : ", ";
        for (Map.Entry<K, V> entry : entrySet()) {
            String formatted = String.format(format, entry.getKey(), entry.getValue());
            if (result.length() != 0) {
                result.append(separator);
            }
            result.append(formatted);
        }

        return result.toString();
    }
}
