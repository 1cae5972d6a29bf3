/*
 * Parses a pay_config object whose keys each name one payment entry: entries whose key passes
 * Validator.isValidKey and whose value is an object become PayItems, sorted by ascending order.
 * perm_num is read alongside.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public class PayConfigParser implements ResponseParser {
    final List<PayItem> payItems = new ArrayList<>();

    int permNum;

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        // A reply counts as successful only with code 200 and a pay_config object.
        return code == 200 && object.optJSONObject("pay_config") != null;
    }

    @Override
    public void parse(JSONObject data) {
        JSONObject payConfig = data.optJSONObject("pay_config");
        if (payConfig != null) {
            Iterator<String> keys = payConfig.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject config = payConfig.optJSONObject(key);
                if (Validator.isValidKey(key) && config != null) {
                    payItems.add(new PayItem(key, config));
                }
            }
            Collections.sort(payItems, new Comparator<PayItem>() {
                @Override
                public int compare(PayItem o1, PayItem o2) {
                    return o1.order - o2.order;
                }
            });
        }

        // optInt gives 3 when perm_num is missing or not a number.
        permNum = data.optInt("perm_num", 3);
    }
}
