/*
 * Text helpers: styled strings from resources, HTML from format patterns, emptiness checks, date
 * formatting and clipboard copy. getStyledText fills a string resource's placeholders with the
 * keys themselves. applySpans then finds each key in the result and styles it.
 */
package cn.m4399.operate.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextHelper {
    private static CharSequence applySpans(String text, Pair<String, CharacterStyle[]>... replacements) {
        SpannableStringBuilder formatted = new SpannableStringBuilder(text);
        try {
            for (Pair<String, CharacterStyle[]> rep : replacements) {
                String key = rep.first;
                // Only the first occurrence is styled; e.g. key '10' in 'Pay 10 now' spans 4 to 6.
                // A missing key gives -1, setSpan throws, and the remaining replacements are
                // skipped while earlier spans stay.
                int start = text.indexOf(key);
                int end = start + key.length();
                for (CharacterStyle span : rep.second) {
                    // EXCLUSIVE_INCLUSIVE lets text inserted right after the key take on its
                    // style.
                    formatted.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return formatted;
    }

    public static CharSequence fromHtmlFormat(String pattern, Object... params) {
        // Params are formatted into the pattern before HTML parsing, so markup inside params is
        // parsed too.
        return Html.fromHtml(String.format(Locale.CHINA, pattern, params));
    }

    public static boolean areNotEmpty(CharSequence... params) {
        // A null array gives false; an empty one gives true.
        if (params == null) return false;
        for (CharSequence p : params) {
            if (TextUtils.isEmpty(p)) {
                return false;
            }
        }
        return true;
    }

    @SafeVarargs
    public static CharSequence getStyledText(@StringRes int id, Pair<String, CharacterStyle[]>... replacements) {
        String[] args = new String[replacements.length];
        for (int i = 0; i < replacements.length; i++) {
            args[i] = replacements[i].first;
        }

        return applySpans(ResUtils.getFormattedString(id, args), replacements);
    }

    public static String formatDate(long millis, String pattern) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the
        // default locale and time zone apply.
        final DateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(new Date(millis));
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) Support.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        }
    }
}
