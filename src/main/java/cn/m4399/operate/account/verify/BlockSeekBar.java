/*
 * Draws a slider bar whose thumb bitmap the user drags sideways, and reports the drag to a
 * SeekListener as a progress value scaled by setMax. Sizes come from the layout_width and
 * layout_height attributes read in the constructor. The thumb is therefore a square as tall as the
 * view, and its travel is the width minus the height. A state field picks the colours and the
 * thumb image. Touches move progress and fire the start, progress and stop callbacks; animateTo
 * plays a 300 ms slide drawn in the failure colours; showSuccess swaps in the success thumb.
 * setMax must run before setProgress, because setProgress divides by the scale that setMax sets.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.util.ResUtils;

public class BlockSeekBar extends View {
    private static final String COLOR_NORMAL = "#DFF6ED";
    private static final String COLOR_FAIL = "#FFDEDA";
    private static final String COLOR_TRACK = "#F5F5F5";
    private static final String COLOR_TEXT = "#42000000";
    private static final String COLOR_PROGRESS = "#27c089";
    private static final String COLOR_PROGRESS_FAIL = "#FF5B45";
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private SeekListener listener;
    /**
     * Thumb position in view pixels, measured from the left margin; listeners see it multiplied by
     * scale.
     */
    private int progress = 0;
    private int layoutWidth;
    private int layoutHeight;
    private int thumbRadius;
    private boolean touchable = true;
    private int strokeWidth;
    private int cornerRadius;
    /**
     * Only states 2 and 3 change the drawing; the touch state 1 is drawn like normal.
     */
    private int state = 0; // 0 normal, 1 touch, 2 fail, 3 success.
    private Bitmap thumbNormal, thumbSuccess, thumbFail;
    private ValueAnimator animator = ValueAnimator.ofInt();
    /**
     * Set by the first setProgress call that gives a nonzero pixel value, and never changed after
     * that; the filled bar starts here, and the hint text shows only while progress equals it.
     */
    private int startOffset;// Offset for display progress.
    private int colorNormal, colorFail, colorTrack, colorText, colorProgress, colorProgressFail;
    private int thumbInset;
    private String tipText; // placeholder for progress bar.
    /**
     * Max units per pixel of thumb travel; it stays 1 until setMax is called.
     */
    private float scale = 1;
    private boolean dragging = false;
    private final int margin;

    public BlockSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Horizontal inset applied to all drawing and to the touch hit tests, 3 dp, e.g. 6 px at
        // density 2.0.
        margin = (int) (3 * dp);

        // Check the layout size.
        TypedArray array = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        // These attribute values, in pixels, fix the bar length and thumb size for the life of the
        // view; later layout changes do not update them.
        layoutWidth = array.getDimensionPixelSize(0, -1);
        layoutHeight = array.getDimensionPixelSize(1, -1);
        array.recycle();

        colorNormal = Color.parseColor(COLOR_NORMAL);
        colorFail = Color.parseColor(COLOR_FAIL);
        colorTrack = Color.parseColor(COLOR_TRACK);
        colorText = Color.parseColor(COLOR_TEXT);
        colorProgress = Color.parseColor(COLOR_PROGRESS);
        colorProgressFail = Color.parseColor(COLOR_PROGRESS_FAIL);

        thumbInset = (int) (dp * 9);
        tipText = context.getString(ResUtils.getStringId("m4399_ope_verify_seek_tip"));
        strokeWidth = ResUtils.dipToPx(1);
        cornerRadius = ResUtils.dipToPx(4);

        Drawable normal = ContextCompat.getDrawable(context,
                ResUtils.getDrawableId("m4399_ope_block_captcha_bar_start"));
        Drawable success = ContextCompat.getDrawable(context,
                ResUtils.getDrawableId("m4399_ope_block_captcha_bar_success"));
        Drawable fail = ContextCompat.getDrawable(context,
                ResUtils.getDrawableId("m4399_ope_block_captcha_bar_fail"));

        // The thumb is as tall as the view, e.g. layoutHeight 80 gives radius 40 and 80x80
        // bitmaps; a missing success or failure drawable falls back to the normal thumb.
        thumbRadius = layoutHeight / 2;
        thumbNormal = createBitmap(normal, thumbRadius * 2, thumbRadius * 2);
        if (null == success) {
            thumbSuccess = thumbNormal;
        } else {
            thumbSuccess = createBitmap(success, thumbRadius * 2, thumbRadius * 2);
        }
        if (null == fail) {
            thumbFail = thumbNormal;
        } else {
            thumbFail = createBitmap(fail, thumbRadius * 2, thumbRadius * 2);
        }

        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        paint.setStrokeWidth(thumbInset * 4);
        paint.setTextSize(12 * sp);
        paint.setTextAlign(Paint.Align.CENTER);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Each frame forces the failure state and moves the thumb, so an animated return is always
        // drawn in failure colours; the end callback, which cancel also reaches, restores state 0.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                state = 2;
                progress = (Integer) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                state = 2;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                state = 0;
            }
        });
        animator.setDuration(300);
    }

    /**
     * Rasterises a drawable into a new ARGB_8888 bitmap by stretching its bounds to the full
     * bitmap size.
     */
    private static Bitmap createBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Only the thumb image changes; the bar keeps its normal colours, because only state 2 selects
     * the failure colours.
     */
    public void showSuccess() {
        state = 3;
        invalidate();
    }

    /**
     * Stops any running slide first so its frames cannot overwrite the new position; the value is
     * in max units and is scaled by setProgress.
     */
    public void resetProgress(int progress) {
        animator.cancel();
        setProgress(progress);
    }

    /**
     * Unlike setProgress, the target is taken as raw view pixels with no scaling; the slide starts
     * from the current thumb position.
     */
    public void animateTo(int progress) {
        animator.cancel();
        animator.setIntValues(this.progress, progress);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer changes state or invalidates this view once it leaves
        // the window.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerY = getHeight() / 2;
        canvas.save();
        // Every shape is shifted right by margin, which matches the margin added in the hit tests
        // of onTouchEvent.
        canvas.translate(margin, 0);
        // background
        paint.setColor(state == 2 ? colorFail : colorNormal);
        paint.setStyle(Paint.Style.FILL);
        if (Build.VERSION.SDK_INT >= 21) {
            // The filled part spans from startOffset to startOffset*2+progress; rounded corners
            // use the float drawRoundRect overload, which needs API 21.
            canvas.drawRoundRect(startOffset, 0, startOffset * 2 + progress, getHeight(),
                    cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRect(startOffset, 0, startOffset * 2 + progress, getHeight(), paint);
        }
        // stroke
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(state == 2 ? colorProgressFail : colorProgress);
        paint.setStrokeWidth(strokeWidth);
        if (Build.VERSION.SDK_INT >= 21) {
            // The outline is inset vertically by strokeWidth so the stroke stays within the view
            // height.
            canvas.drawRoundRect(startOffset, strokeWidth, startOffset * 2 + progress, getHeight() - strokeWidth,
                    cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRect(startOffset, 0, startOffset * 2 + progress, getHeight(), paint);
        }
        // track
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorTrack);
        if (Build.VERSION.SDK_INT >= 21) {
            // The grey track covers the rest, from the thumb's left edge to thumbInset short of
            // the layout width.
            canvas.drawRoundRect(startOffset + progress, 0, layoutWidth - thumbInset, getHeight(),
                    cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRect(startOffset + progress, 0, layoutWidth - thumbInset, getHeight(), paint);
        }
        // placeholder
        if (progress == startOffset) {
            paint.setColor(colorText);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float top = fontMetrics.top;//top
            float bottom = fontMetrics.bottom;//bottom
            // Centres the text vertically, e.g. height 80, top -30 and bottom 8 give 40 + 15 - 4 =
            // 51.
            int baseLineY = (int) ((getHeight() >> 1) - top / 2 - bottom / 2);//baseline
            canvas.drawText(tipText, layoutWidth >> 1, baseLineY, paint);
        }

        // thumb
        Bitmap thumb = thumbNormal;
        if (state == 2) {
            thumb = thumbFail;
        } else if (state == 3) {
            thumb = thumbSuccess;
        }
        // The thumb's left edge sits at progress, centred vertically.
        canvas.drawBitmap(thumb, progress, centerY - thumbRadius, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, events are not consumed, so they go to the parent.
        if (!touchable) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        int touchW = getWidth();
        int centerY = getHeight() / 2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only if the finger lands on the thumb's square, e.g. progress 100,
                // margin 6 and radius 40 accept x from 107 to 185.
                if (x > this.progress + margin && x < this.progress + 2 * thumbRadius + margin
                        && y > centerY - thumbRadius && y < centerY + thumbRadius) {
                    dragging = true;
                    state = 1;
                    if (null != listener) {
                        listener.onStartTouch();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // In-range moves keep the thumb's centre under the finger, e.g. x 146 with radius
                // 40 and margin 6 gives progress 100; moves past either end are ignored rather
                // than clamped.
                if (dragging && x >= (thumbRadius + margin) && x <= touchW - thumbRadius - margin) {
                    this.progress = x - thumbRadius - margin;
                    if (null != listener) {
                        // The listener receives progress in max units.
                        listener.onProgress((int) (this.progress * scale));
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Stop is reported only for drags that began on the thumb.
                if (dragging && null != listener) {
                    listener.onStopTouch();
                }
                dragging = false;
                performClick();
                break;
        }
        // While enabled, every event is consumed, including those that missed the thumb.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Register the listener.
     */
    public void setListener(SeekListener seekListener) {
        this.listener = seekListener;
    }

    public void setMax(int maxProgress) {
        // Thumb travel equals layoutWidth minus layoutHeight because the thumb is as wide as the
        // view is tall, e.g. width 600, height 80 and max 1040 give scale 2, so 100 px of travel
        // reports 200.
        scale = (float) maxProgress / (layoutWidth - layoutHeight);
    }

    /**
     * Display the progress.
     */
    public void setProgress(int progress) {
        // Converts max units to pixels with truncation, e.g. 200 at scale 2 becomes 100; while
        // startOffset is still 0, this result becomes startOffset.
        this.progress = (int) (progress / scale);
        if (startOffset == 0) {
            startOffset = this.progress;
        }
        invalidate();
    }

    /**
     * Enable or disable the view to handle touch event.
     */
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * The listener for handling events.
     */
    public interface SeekListener {
        void onStopTouch();

        void onProgress(int progress);

        void onStartTouch();
    }
}
