/*
 * Groups privacy entries under either a title or a type. An entry holds a name and a value, and
 * optionally a URL; the operator variant takes its name and URL from the current carrier.
 * checkOperatorPrivacy returns a string resource id when a non-empty group lacks an operator
 * entry.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.carrier.CarrierType;
import cn.m4399.operate.util.ResUtils;

public class PrivacyGroup {

    private int type;
    private String title;
    /**
     * Never null: a null varargs array keeps this empty default.
     */
    private PrivacyEntry[] operators = new PrivacyEntry[0];

    public PrivacyGroup(String title, PrivacyEntry... operators) {
        this.title = title;
        if (operators != null) {
            this.operators = operators;
        }
    }

    public PrivacyGroup(int type, PrivacyEntry... operators) {
        this.type = type;
        if (operators != null) {
            this.operators = operators;
        }
    }

    public static class PrivacyEntry {
        protected final String name;
        protected final int value;

        public PrivacyEntry(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    public static class OperatorPrivacyEntry extends UrlPrivacyEntry {

        private final CarrierType accountPrivacy;

        public OperatorPrivacyEntry(int titleId) {
            // An empty name and URL are passed up because getName and getUrl are overridden to
            // read from the carrier.
            super("", resolveTitleRes(titleId), "");
            // The carrier is captured once, at construction.
            accountPrivacy = CarrierType.currentCarrier();
        }

        @Override
        public String getName() {
            // The carrier's title string is substituted into the link format string.
            return format(ResUtils.getStringId("ct_account_fmt_link_privacy_span"),
                    format(accountPrivacy.getTitleResId()));
        }

        @Override
        public String getUrl() {
            return accountPrivacy.getAgreementUrl();
        }
    }

    public static class UrlPrivacyEntry extends PrivacyEntry {
        protected final String url;

        public UrlPrivacyEntry(String name, int value, String url) {
            super(name, value);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "Privacy{" +
                    "name='" + name + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    private static int resolveTitleRes(int titleId) {
        return titleId == 0 ? 0 : ResUtils.getColor(titleId);
    }

    private static String format(int template, Object... params) {
        return ResUtils.getFormattedString(template, params);
    }

    public PrivacyEntry[] getOperators() {
        return operators;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns 0 when the group is empty or holds an OperatorPrivacyEntry, and otherwise the error
     * string id; e.g. a group of two plain UrlPrivacyEntry items returns the error id.
     */
    public final int checkOperatorPrivacy() {
        PrivacyEntry[] operators = this.operators;
        if (operators.length == 0) {
            return 0;
        }
        for (PrivacyEntry entry : operators) {
            if (entry instanceof OperatorPrivacyEntry) {
                return 0;
            }
        }
        return ResUtils.getStringId("m4399_login_error_no_operator_privacy");
    }
}
