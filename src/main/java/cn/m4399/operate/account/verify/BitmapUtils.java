/*
 * Bitmap helpers for the captcha images. Both return a new bitmap for valid input and leave the
 * one passed in untouched.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

class BitmapUtils {

    static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        // A null bitmap, a non-positive height or a zero source height returns the input as it is.
        if (bitmap == null || height <= 0 || bitmap.getHeight() == 0) {
            return bitmap;
        }
        // The aspect ratio is kept with integer math. For example, 300x100 scaled to 50 gives
        // 300*50/100 = 150. The max keeps a sliver such as 1x100 at 50 from reaching width 0.
        int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    static Bitmap roundCorners(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        // The ARGB_8888 output starts transparent, and only the rounded rectangle is filled from
        // the shader, so the cut corners stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }
}
