/*
 * Base for parsers that walk an XML element's attributes and hand each one to onAttribute.
 * Subclasses use the static helpers to turn attribute text into colors, dp, sp and strings. Each
 * helper accepts either a literal or "@" followed by a numeric resource id, and falls back to a
 * default when parsing throws.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

import cn.m4399.operate.util.ResUtils;

abstract class XmlAttrParser {
    /**
     * Computed once when the class loads: 1920 px at density 3.0 gives 640.
     */
    protected static int screenHeightDp = computeScreenHeightDp();

    static int computeScreenHeightDp() {
        DisplayMetrics metrics = ResUtils.getResources().getDisplayMetrics();
        return (int) (metrics.heightPixels / metrics.density);
    }

    static int parseColor(String value, int def) {
        try {
            // replace strips every "@", so "@123" reads resource id 123; an id that is not a
            // number or does not exist falls back to def.
            if (value.startsWith("@")) {
                return ResUtils.getResources().getColor(Integer.parseInt(value.replace("@", "")));
            } else {
                return Color.parseColor(value);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return def;
    }

    static String resourceName(int resourceId, String def) {
        try {
            return ResUtils.getResources().getResourceEntryName(resourceId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return def;
    }

    static int parseDip(String value, int def) {
        try {
            // "16dip" gives 16 with any fraction cut off; "16dp" or "16px" match neither branch
            // and return def.
            if (value.endsWith("dip")) {
                return (int) Float.parseFloat(value.replace("dip", ""));
            } else if (value.startsWith("@")) {
                // Converts the resource's pixel size to dp with rounding: 50 px at density 3.0 is
                // 16.67, plus 0.5, truncated to 17.
                return (int) (ResUtils.getDimenPixelSize(Integer.parseInt(value.replace("@", "")))
                        / ResUtils.getResources().getDisplayMetrics().density + 0.5f);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return def;
    }

    static String parseString(String value, int res) {
        try {
            // A null value throws inside the try, so the string of res is returned instead.
            return value.startsWith("@") ? ResUtils.getString(Integer.parseInt(value.replace("@", "")))
                    : value;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ResUtils.getString(res);
    }

    static int parseSp(String value, int def) {
        try {
            if (value.endsWith("sp")) {
                // "14.5sp" gives 14; a value in any other unit returns def.
                return (int) Float.parseFloat(value.replace("sp", ""));
            } else if (value.startsWith("@")) {
                return DisplayUtils.pxToSp(
                        ResUtils.getDimenPixelSize(Integer.parseInt(value.replace("@", ""))));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return def;
    }

    void readAttributes(XmlResourceParser attrs) {
        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; ++i) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            // The resource id is 0 when the attribute is not a resource reference.
            int resId = attrs.getAttributeResourceValue(i, 0);
            onAttribute(name, value, resId);
        }
    }

    abstract boolean acceptsAttribute(int namespaceId);

    abstract void onAttribute(String name, String value, int resId);
}
