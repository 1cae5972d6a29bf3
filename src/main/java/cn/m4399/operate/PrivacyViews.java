package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;

/**
 * Binds the login page's extra views: each item's view (found by id under the root) gets its
 * click listener.
 */
public class PrivacyViews {
    public static void populate(ViewGroup root, LoginConfig.PrivacyItem[] items) {
        if (root == null || items == null) {
            return;
        }
        for (LoginConfig.PrivacyItem item : items) {
            View view = item == null ? null : root.findViewById(item.textRes);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(item.clickListener);
            }
        }
    }
}
