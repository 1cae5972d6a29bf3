package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The ball itself: a solid circle with a word, a red dot when set, turned as it slides off an edge.
 */
abstract class FloatViewBase extends View {
    // Edge codes: 1 left, 2 right, 3 top, 4 bottom
    int edgeMode = 1;
    private final ViewOptions options;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rotation;
    private boolean interactive;
    private boolean redDot;

    FloatViewBase(Context context, ViewOptions options) {
        super(context);
        this.options = options;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getViewSize() {
        return options.size;
    }

    void applyAlpha(int alpha) {
        setAlpha(alpha / 255f);
    }

    void applyRotation(int rotation, float fraction) {
        this.rotation = rotation;
        invalidate();
    }

    /**
     * True once the ball rests tucked at its edge, false while it is touched or moving.
     */
    void applyInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    boolean isInteractive() {
        return interactive;
    }

    void setRedDot(boolean visible) {
        redDot = visible;
        invalidate();
    }

    boolean hasRedDot() {
        return redDot;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(options.size, options.size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = options.size / 2f;
        canvas.save();
        canvas.rotate(rotation, half, half);
        paint.setColor(options.color);
        canvas.drawCircle(half, half, half, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(options.size / 4f);
        canvas.drawText(options.label, half, half - (paint.ascent() + paint.descent()) / 2, paint);
        canvas.restore();
        if (redDot) {
            paint.setColor(Color.RED);
            // The dot sits on the side away from the docking edge.
            canvas.drawCircle(edgeMode == 2 ? half / 4 : options.size - half / 4, half / 4, half / 4, paint);
        }
    }
}
