/*
 * Shows an image that records up to four taps, drawing each one as a numbered green circle at the
 * touch point. On the fourth tap it rescales every point from view pixels to a 544x306 reference
 * and hands the list to the PointsListener. Later taps are ignored until reset clears the markers
 * and restarts the numbering at 1.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ClickVerifyView extends ImageView {
    final float dp;
    final float sp;
    private final List<Marker> points = new ArrayList<>();
    private final Paint paint = new Paint();
    /**
     * Number for the next tapped marker, starting at 1.
     */
    int nextIndex = 1;
    private PointsListener listener;

    public ClickVerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public ClickVerifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        // paint.
        paint.setTextSize(sp * 14);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawMarker(Canvas canvas, int centerX, int centerY, int index) {
        // A white 10 dp disc under an 8.5 dp green one leaves a 1.5 dp white ring; the index is
        // then drawn in white on top.
        paint.setColor(-1);
        canvas.drawCircle(centerX, centerY, 10 * dp, paint);

        paint.setColor(Color.parseColor("#27c089"));
        canvas.drawCircle(centerX, centerY, 8.5f * dp, paint);

        paint.setColor(-1);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Centres the digits vertically, e.g. ascent -13 and descent 3 give a baseline at centerY
        // + 5.
        float baseLineY = centerY - (fontMetrics.ascent + fontMetrics.descent) / 2;
        canvas.drawText(String.valueOf(index), centerX, baseLineY, paint);
    }

    public void reset() {
        points.clear();
        nextIndex = 1;
        invalidate();
    }

    public void addPoint(int centerX, int centerY, int index) {
        points.add(new Marker(centerX, centerY, index));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker point : points) {
            drawMarker(canvas, point.posX, point.posY, point.index);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // With four markers already placed, the tap is consumed but not recorded.
            if (points.size() > 3) {
                return true;
            }
            System.out.println(event.getX() + "," + (int) event.getY());
            addPoint((int) event.getX(), (int) event.getY(), nextIndex++);
            if (points.size() == 4 && null != listener) {
                // Convert to the 544x306 reference size.
                List<Pair<Integer, Integer>> posPoints = new ArrayList<>();
                for (Marker point : points) {
                    // Integer scaling to the reference size, e.g. x 500 in a 1000 px wide view
                    // gives 272, and y 300 in a 600 px tall view gives 153.
                    int posX = point.posX * 544 / getWidth();
                    int posY = point.posY * 306 / getHeight();
                    posPoints.add(new Pair<>(posX, posY));
                }
                listener.onPointsSelected(posPoints);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }

        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setListener(PointsListener clickListener) {
        this.listener = clickListener;
    }

    static class Marker {
        int posX;
        int posY;
        int index;

        Marker(int posX, int posY, int index) {
            this.posX = posX;
            this.posY = posY;
            this.index = index;
        }
    }

    public interface PointsListener {
        void onPointsSelected(List<Pair<Integer, Integer>> points);
    }
}
