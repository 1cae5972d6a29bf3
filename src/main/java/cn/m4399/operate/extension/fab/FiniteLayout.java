package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.m4399.operate.util.ResUtils;

public class FiniteLayout extends LinearLayout {
  private int customHeight = 0;

  public FiniteLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Caps the height at the configured dimension: when the parent offers more than finiteHeight,
   * the spec becomes AT_MOST finiteHeight, so the layout may shrink below it but never grows past
   * it.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int height = MeasureSpec.getSize(heightMeasureSpec);

    int finiteHeight;
    if (isInEditMode()) {
      finiteHeight =
          getResources().getDimensionPixelOffset(customHeight == 0 ? ResUtils.getDimenId(
              "m4399_dialog_finite_height") : customHeight);
    } else {
      finiteHeight = ResUtils.getDimenPixelSize(customHeight == 0 ? ResUtils.getDimenId(
          "m4399_dialog_finite_height") : customHeight);
    }

    if (height > finiteHeight) {
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(finiteHeight, MeasureSpec.AT_MOST);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Takes a dimen resource id, not pixels; 0 falls back to the default dimen.
   */
  public void setCustomHeight(int height) {
    customHeight = height;
    requestLayout();
  }
}
