/*
 * Attribute readers for the carrier auth page. Each class accepts one view id from a parsed layout
 * and keeps the sizes, colours and images that its attributes give, falling back to defaults when
 * an attribute is absent. LogoSpec also takes the privacy title and clauses from a PrivacyGroup,
 * and PolicySpec parses its own layout through XmlIdBinder before its values are read.
 */
package cn.m4399.operate;

import android.graphics.Color;

import cn.m4399.operate.util.ResUtils;

/** The masked number's size, colour and offset (id ct_account_insensitive_phone). */
class PageState extends XmlAttrParser {
    int numberSize = 24;
    int numberColor = Color.BLACK;
    /**
     * A quarter of the screen height plus 36: with screenHeightDp 640 that is 160 + 36 = 196.
     */
    int numberOffsetY = (screenHeightDp >> 2) + 36;

    @Override
    boolean acceptsAttribute(int id) {
        return ResUtils.getIdRes("ct_account_insensitive_phone") == id;
    }

    @Override
    void onAttribute(String name, String value, int id) {
        if ("textSize".equals(name)) {
            numberSize = parseSp(value, 24);
        } else if ("textColor".equals(name)) {
            numberColor = parseColor(value, Color.BLACK);
        } else if ("layout_marginTop".equals(name)) {
            // The margin replaces only the 36 part, so a margin of 50 on a 640 screen gives 160 +
            // 50 = 210.
            numberOffsetY = (screenHeightDp >> 2) + parseDip(value, 36);
        }
    }
}

/** The privacy check box images (id ct_auth_privacy_checkbox). */
class TitleSpec extends XmlAttrParser {
    String checkedImage = "ct_account_checkbox_checked";
    String uncheckedImage = "ct_account_checkbox_unchecked";

    @Override
    boolean acceptsAttribute(int id) {
        return ResUtils.getIdRes("ct_auth_privacy_checkbox") == id;
    }

    @Override
    void onAttribute(String name, String value, int id) {
        if ("button".equals(name)) {
            checkedImage = resourceName(id, checkedImage);
            uncheckedImage = checkedImage;
        }
    }
}

/** The privacy text (id ct_auth_privacy_text) and its clauses, taken from a PrivacyGroup. */
class LogoSpec extends XmlAttrParser {
    String template = "";
    int textSize = 12;
    int textColor = Color.GRAY;
    /**
     * Empty until bind gets a group, so the lookups below return their empty defaults.
     */
    private PrivacyGroup.PrivacyEntry[] entries = new PrivacyGroup.PrivacyEntry[0];

    @Override
    boolean acceptsAttribute(int id) {
        return ResUtils.getIdRes("ct_auth_privacy_text") == id;
    }

    @Override
    void onAttribute(String name, String value, int id) {
        if ("textSize".equals(name)) {
            textSize = parseSp(value, 12);
        } else if ("textColor".equals(name)) {
            textColor = parseColor(value, Color.GRAY);
        }
    }

    void bind(PrivacyGroup group) {
        // A null group keeps the empty template and no clauses.
        if (group != null) {
            template = group.getTitle();
            entries = group.getOperators();
        }
    }

    String clauseName(int i) {
        // An index past the end or a null entry gives an empty name instead of throwing.
        return i < entries.length && entries[i] != null ? entries[i].getName() : "";
    }

    String clauseUrl(int i) {
        // Only URL entries carry a link; any other kind of entry gives an empty string.
        return i < entries.length && entries[i] instanceof PrivacyGroup.UrlPrivacyEntry
                ? ((PrivacyGroup.UrlPrivacyEntry) entries[i]).getUrl() : "";
    }

    int highlightColor() {
        return clauseColor();
    }

    int clauseColor() {
        // The first clause's value is read as a colour resource name; with no clauses, the text
        // colour is used instead.
        return entries.length > 0 && entries[0] != null ? ResUtils.getColor(entries[0].getValue()) : textColor;
    }
}

/** The privacy page's title colour and size (id ct_account_webview_title of the given layout). */
class PolicySpec extends XmlAttrParser {
    int navTextColor = Color.BLACK;
    int navTextSize = 17;

    void load(int layoutRes) {
        // Parses the layout with this object as the attribute handler, so onAttribute fills the
        // fields before they are read.
        new XmlIdBinder().inflate(layoutRes, this);
    }

    @Override
    boolean acceptsAttribute(int id) {
        return ResUtils.getIdRes("ct_account_webview_title") == id;
    }

    @Override
    void onAttribute(String name, String value, int id) {
        if ("textSize".equals(name)) {
            navTextSize = parseSp(value, 17);
        } else if ("textColor".equals(name)) {
            navTextColor = parseColor(value, Color.BLACK);
        }
    }
}
