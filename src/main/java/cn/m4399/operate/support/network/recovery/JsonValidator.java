/*
 * Checks a JSON object against an ordered list of rules, each addressed by a key path. The add
 * methods append rules and return the validator for chaining. check resolves each path with
 * findParent to the object holding the final key, runs the rule there, and stops at the first
 * failure. A validator with no rules accepts any input.
 */
package cn.m4399.operate.support.network.recovery;

import android.text.TextUtils;

import cn.m4399.operate.support.network.NetworkClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A collector of rules and validators of target content.
 */
public class JsonValidator {
    private final List<RuleCheck> checks = new ArrayList<>();

    /**
     * Walks every key except the last, so the keys ("data","list") return src's "data" object. A
     * single key returns src itself, and an empty path or a missing step yields null.
     */
    private JSONObject findParent(JSONObject src, String... keys) {
        if (keys == null || keys.length <= 0) {
            return null;
        }
        int i = 0;
        while (i < keys.length - 1) {
            if (src == null) {
                return null;
            }
            src = src.optJSONObject(keys[i]);
            i++;
        }
        return src;
    }

    public JsonValidator addExists(String... keys) {
        checks.add(new ExistCheck(keys));
        return this;
    }

    public JsonValidator addEquals(Object expect, String... keys) {
        checks.add(new EqualCheck(expect, keys));
        return this;
    }

    public JsonValidator addNotEmpty(String... keys) {
        checks.add(new NotEmptyCheck(keys));
        return this;
    }

    /**
     * A null parent counts as a failure, so a null src fails any rule.
     */
    public boolean check(JSONObject src) {
        if (checks.size() > 0) {
            for (RuleCheck ck : checks) {
                JSONObject parent = findParent(src, ck.keys);
                if (parent == null) {
                    NetworkClient.logger.d("Retrieve '{0}' on src failed", Arrays.toString(ck.keys));
                    return false;
                }
                if (!ck.test(parent)) {
                    NetworkClient.logger.d("Check ''{0}'' not passed, at \"{1}\"",
                            parent, Arrays.toString(ck.keys));
                    return false;
                }
            }
        }
        return true;
    }

    private abstract static class RuleCheck {
        final String[] keys;

        RuleCheck(String[] keys) {
            this.keys = keys;
        }

        String lastKey() {
            return keys[keys.length - 1];
        }

        /**
         * @param parent The parent holder of final key
         * @return {@code true} if the check passed
         */
        abstract boolean test(JSONObject parent);
    }

    private static class EqualCheck extends RuleCheck {
        final Object expect;

        EqualCheck(Object expect, String... keys) {
            super(keys);
            this.expect = expect;
        }

        @Override
        boolean test(JSONObject parent) {
            Object value = parent.opt(lastKey());
            // String values are compared with expect's text, so expect 1 matches "1". Other values
            // use equals, and a missing key matches only a null expect.
            if (value instanceof String) {
                return value.equals(String.valueOf(expect));
            }
            return expect == null && value == null ||
                    (expect != null && expect.equals(value));
        }
    }

    private static class ExistCheck extends RuleCheck {
        ExistCheck(String[] keys) {
            super(keys);
        }

        @Override
        public boolean test(JSONObject parent) {
            return parent.opt(lastKey()) != null;
        }
    }

    private static class NotEmptyCheck extends RuleCheck {
        NotEmptyCheck(String[] keys) {
            super(keys);
        }

        @Override
        public boolean test(JSONObject parent) {
            // Empty strings and empty arrays fail; any other present value passes, an empty object
            // included.
            Object value = parent.opt(lastKey());
            if (value == null) {
                return false;
            }
            if (value instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(value));
            }
            if (value instanceof JSONArray) {
                return ((JSONArray) value).length() > 0;
            }
            return true;
        }
    }
}
