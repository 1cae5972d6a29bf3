/*
 * Reads its size from the layout attributes when it is built. After setBlocks supplies the images,
 * it redraws whenever moveBlock or resetBlock changes the horizontal offset of the piece. onDraw
 * paints the background at the origin and the piece at that offset, and paints nothing while
 * either the data or its background is missing.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the slider captcha: the background, and the piece moved sideways by the seek bar. Its size
 * comes from the layout attributes, so it is known before layout.
 */
public class BlockContainer extends View {
    private final int width;
    private final int height;
    private int blockSize;
    private int offset;
    private CaptchaData blocks;

    public BlockContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Width and height are read from the layout attributes, so getW and getH are known before
        // measure. An absent attribute gives 0.
        TypedArray array = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        width = array.getDimensionPixelSize(0, 0);
        height = array.getDimensionPixelSize(1, 0);
        array.recycle();
    }

    public int getW() {
        return width;
    }

    public int getH() {
        return height;
    }

    public void setBlockSize(int size) {
        blockSize = size;
    }

    public int getOffset() {
        return offset;
    }

    public void moveBlock(int progress) {
        // The offset is clamped so the piece stays inside the view. For example, with width 300
        // and block size 60, progress 280 becomes 240 and progress -5 becomes 0. setBlockSize must
        // run first, because with size 0 the piece can reach the full width.
        offset = Math.max(0, Math.min(progress, width - blockSize));
        invalidate();
    }

    public void setBlocks(CaptchaData data) {
        blocks = data;
        // A new captcha always starts with its piece at the left edge.
        offset = 0;
        invalidate();
    }

    public void resetBlock(final FinishListener listener) {
        offset = 0;
        invalidate();
        // The listener is posted to the view's queue, so it runs later on the UI thread rather
        // than inside this call.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (blocks != null && blocks.background != null) {
            canvas.drawBitmap(blocks.background, 0, 0, null);
            if (blocks.piece != null) {
                canvas.drawBitmap(blocks.piece, offset, 0, null);
            }
        }
    }

    public interface FinishListener {
        void onFinish();
    }
}
