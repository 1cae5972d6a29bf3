package lib.common.kit.util;

import android.net.Uri;

import java.util.Map;

/**
 * Builds a URL query (k=v&k2=v2) with encoded keys and values; a null value is sent empty.
 */
public final class QueryBuilder {
    public static String build(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            query.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(value));
        }
        return query.toString();
    }
}
