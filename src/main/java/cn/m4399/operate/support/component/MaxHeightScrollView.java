/*
 * Takes a height cap in pixels, either directly or from a dimension resource, and applies it when
 * measuring.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.util.ResUtils;

/**
 * A ScrollView that grows with its content up to a maximum height, then scrolls.
 */
public class MaxHeightScrollView extends ScrollView {
    /**
     * In pixels; zero or less means no cap, and the parent's measure spec is used as is.
     */
    private int maxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int dimenRes) {
        setMaxHeightIntValue(ResUtils.getResources().getDimensionPixelSize(dimenRes));
    }

    public void setMaxHeightIntValue(int px) {
        maxHeight = px;
        // Re-measures so that a new cap takes effect at once.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            // Replaces the parent's spec. With a cap of 300 px, content of 500 px measures 300 and
            // scrolls, while content of 120 px measures 120.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
