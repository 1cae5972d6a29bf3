/*
 * Shows progress by spinning the icon and disables it until stopLoading, so it cannot be tapped
 * again meanwhile.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * The refresh icon of the captcha panels: it turns while a captcha loads or is checked.
 */
public class LoadingView extends ImageView {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        // Disabled while spinning, so the view stays disabled until stopLoading runs.
        setEnabled(false);
        // The rotation pivots on the view's own centre and, being linear and endless, turns at a
        // steady 800 ms per circle until cleared.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(800);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    public void stopLoading() {
        clearAnimation();
        setEnabled(true);
    }
}
