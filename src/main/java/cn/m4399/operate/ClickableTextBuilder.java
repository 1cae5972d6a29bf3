/*
 * Builds the privacy-consent text for a login screen as a SpannableStringBuilder, colouring each
 * named entry and making URL entries clickable. buildSpannable gets the formatted text from
 * buildText, finds each entry's name in it and attaches the spans. Clicks on a link go through
 * findActivity and then onLinkClick, both supplied by a subclass.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;

public abstract class ClickableTextBuilder {
    public abstract Activity findActivity(View v);

    /**
     * The Activity is resolved from the clicked view at click time, and onLinkClick runs only if
     * Checks reports it alive. An exception from the handler is printed, not rethrown, so a
     * failing link cannot crash the text view.
     */
    private LinkSpan createSpan(final PrivacyGroup.UrlPrivacyEntry entry) {
        return new LinkSpan() {
            @Override
            public void onClick(View widget) {
                Activity target = findActivity(widget);
                if (Checks.isActivityAlive(target)) {
                    try {
                        onLinkClick(target, entry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Entry names are passed in order as format arguments. A non-null group title is used as the
     * format string; otherwise the string resource found from the group type is used. For example,
     * the title "Agree to %s and %s" with names A and B gives "Agree to A and B".
     */
    private String buildText(PrivacyGroup group) {
        PrivacyGroup.PrivacyEntry[] entries = group.getOperators();
        String[] labels = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            labels[i] = entries[i].getName();
        }

        String text = group.getTitle() != null
                ? String.format(group.getTitle(), labels)
                : ResUtils.getFormattedString(group.getType(), labels);
        return text;
    }

    @SuppressWarnings("ConstantConditions")
    public SpannableStringBuilder buildSpannable(LoginConfig loginConfig) {
        PrivacyGroup group = loginConfig.getPrivacyText();
        String text = buildText(group);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        try {
            // 获取页面中有关的协议名称
            for (PrivacyGroup.PrivacyEntry entry : group.getOperators()) {
                String name = entry.getName();
                // indexOf finds only the first occurrence, so a name that appears twice is styled
                // once. A name missing from the text gives -1, setSpan then throws, and the catch
                // below stops styling for this entry and every later one.
                int start = text.indexOf(name);
                // A colour value of 0 means the entry gets no colour span.
                if (entry.getValue() != 0) {
                    // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the span's end becomes part
                    // of the span.
                    ssb.setSpan(new ForegroundColorSpan(entry.getValue()), start, start + name.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                if (entry instanceof PrivacyGroup.UrlPrivacyEntry) {
                    ssb.setSpan(createSpan((PrivacyGroup.UrlPrivacyEntry) entry), start, start + name.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssb;
    }

    protected abstract void onLinkClick(Activity activity, PrivacyGroup.UrlPrivacyEntry entry);

    /**
     * Shared base for every link span, so links show only their colour span while ClickableSpan
     * still handles the tap.
     */
    private static abstract class LinkSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            // Remove underline for text link
            ds.setUnderlineText(false);
        }
    }
}
