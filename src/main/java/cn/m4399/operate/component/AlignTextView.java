/*
 * Renders HTML into a TextView with inter-word justification from Android O on. Each URL span is
 * replaced with a clickable span that passes the link's href to a callback instead of opening it.
 * The alias setters at the end all forward to setStyledText with unchanged arguments.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Justified text from HTML. A tap on a link (label) hands its href to the label listener.
 */
public class AlignTextView extends TextView {
    /**
     * May be null. It is read at click time, so a callback set after setStyledText still receives
     * the clicks.
     */
    private ResultCallback<String> labelClick;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The justification API exists only from Android O; older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }

    public void setOnALabelClick(ResultCallback<String> callback) {
        labelClick = callback;
    }

    /**
     * Shows the HTML text (hidden when empty) in the colour, with the line spacing in dp and the
     * text size in sp.
     */
    public void setStyledText(String html, int colorRes, float lineSpacingDp, int textSizeSp) {
        setVisibility(TextUtils.isEmpty(html) ? View.GONE : View.VISIBLE);
        setTextColor(ResUtils.getColor(colorRes));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        setLineSpacing(ResUtils.dipToPx(lineSpacingDp), 1f);
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html == null ? "" : html));
        // Each URLSpan is swapped for a ClickableSpan over the same range. Removing the URLSpan
        // stops its default click from opening the address itself.
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (labelClick != null) {
                        // The href is delivered as the data of a successful result with code 0 and
                        // an empty message.
                        labelClick.onResult(new Result<>(0, true, "", span.getURL()));
                    }
                }
            }, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.removeSpan(span);
        }
        setText(text);
        // Without LinkMovementMethod, taps would not reach the ClickableSpan's onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setWarnStyledText(String html, int colorRes, float lineSpacingDp, int textSizeSp) { setStyledText(html, colorRes, lineSpacingDp, textSizeSp); }

    public void applyText(String html, int colorRes, float lineSpacingDp, int textSizeSp) { setStyledText(html, colorRes, lineSpacingDp, textSizeSp); }

    public void setTextStyle(String html, int colorRes, float lineSpacingDp, int textSizeSp) { setStyledText(html, colorRes, lineSpacingDp, textSizeSp); }

    public void setAlignedText(String html, int colorRes, float lineSpacingDp, int textSizeSp) { setStyledText(html, colorRes, lineSpacingDp, textSizeSp); }

    public void updateAlignedText(String html, int colorRes, float lineSpacingDp, int textSizeSp) { setStyledText(html, colorRes, lineSpacingDp, textSizeSp); }

    public void setAlignText(String html, int colorRes, float lineSpacingDp, int textSizeSp) { setStyledText(html, colorRes, lineSpacingDp, textSizeSp); }

    public void setContent(String html, int colorRes, float lineSpacingDp, int textSizeSp) { setStyledText(html, colorRes, lineSpacingDp, textSizeSp); }
}
