/*
 * A horizontal bar on a 0 to 100 scale that hides itself once progress reaches 100.
 */
package cn.m4399.operate.support.component.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal page-load bar, hidden once the page is complete.
 */
public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal);
        setMax(100);
    }

    public void changeProgress(int progress, boolean smooth) {
        // Shown below 100 and hidden at 100 or more; smooth asks ProgressBar to animate toward the
        // new value.
        setVisibility(progress < 100 ? VISIBLE : GONE);
        setProgress(progress, smooth);
    }
}
