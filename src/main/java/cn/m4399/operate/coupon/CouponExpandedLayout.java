/*
 * A LinearLayout that caps its height. When the parent offers more than maxHeight, onMeasure
 * measures with AT_MOST maxHeight instead. maxHeight comes from setMaxHeight, which takes a
 * dimension resource id, or from a default dimension loaded on the first measure.
 */
package cn.m4399.operate.coupon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.m4399.operate.util.ResUtils;

public class CouponExpandedLayout extends LinearLayout {
    private int maxHeight;

    public CouponExpandedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // A value of 0 means no cap has been set yet. In the layout editor the default is read
        // through getResources instead of ResUtils.
        if (0 == maxHeight) {
            maxHeight = isInEditMode() ? getResources().getDimensionPixelOffset(ResUtils.getDimenId("m4399_dialog_finite_height")) :
                    ResUtils.getDimenPixelSize(ResUtils.getDimenId("m4399_dialog_finite_height"));
        }

        // 仅在超过最大高度时限制为 AT_MOST
        if (height > maxHeight) {
            // Example: with a 600px cap, an offered 900px becomes AT_MOST 600, while an offered
            // 500px passes through unchanged.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    void setMaxHeight(int height) {
        this.maxHeight = getResources().getDimensionPixelOffset(height);
    }

}
