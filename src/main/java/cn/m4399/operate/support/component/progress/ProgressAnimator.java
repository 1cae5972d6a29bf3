/*
 * start tints an image and spins it endlessly; stop ends the spin and hides the view.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Spins an image view in the given colour as a circular progress indicator.
 */
public class ProgressAnimator {

    public static void start(ImageView view, int color, int startOffset) {
        // SRC_IN paints the colour over the image's opaque pixels, keeping its shape.
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // The pivot is at the view's centre, so the image turns in place.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn per second at constant speed, repeated until stop; startOffset delays the
        // first turn, in milliseconds.
        rotate.setDuration(1000);
        rotate.setStartOffset(startOffset);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        view.setVisibility(View.VISIBLE);
        view.startAnimation(rotate);
    }

    public static void stop(ImageView view) {
        view.clearAnimation();
        // GONE also frees the view's space in the layout.
        view.setVisibility(View.GONE);
    }
}
