package cn.m4399.operate.video.record.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Thumbnails decoded for the video list, kept by path within an eighth of the memory.
 */
class ThumbnailCache {
    static LruCache<String, Bitmap> bitmapCache;
    static final BitmapFactory.Options options = new BitmapFactory.Options();

    static synchronized void init() {
        options.inSampleSize = 2;
        bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }
}
