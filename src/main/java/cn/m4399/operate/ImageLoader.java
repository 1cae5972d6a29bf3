/*
 * Downloads images asynchronously through RequestBuilder and either writes the raw bytes to a file
 * or decodes them into a bitmap kept in an in-memory LRU cache keyed by URL. Neither download
 * reports completion, so getCachedBitmap finds a bitmap only after its request has finished and
 * decoding succeeded.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.ImageLoader.LruBitmapCache;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.io.FileUtils;

/**
 * The default picture loader, provide file local cache and picture memory cache.
 * <p>
 * Use {@link #downloadBitmap(String)} to download a picture to memory cache. Then use
 * {@link #getCachedBitmap} to load the cached bitmap.
 * <p>
 * Use {@link #downloadFile(String, String)} to download more picture types to local.
 */
class ImageLoader {
    private final LruBitmapCache bitmapCache;

    ImageLoader() {
        bitmapCache = new LruBitmapCache();
    }

    /**
     * Writes only when FileUtils.prepare accepts the file; a write error is printed and not passed
     * to any caller.
     */
    private void saveFile(String path, byte[] data) {
        File file = new File(path);
        if (FileUtils.prepare(file)) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(data, 0, data.length);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Bitmap getCachedBitmap(String url) {
        return bitmapCache.get(url);
    }

    /**
     * The target path comes first, then the URL; a reply with no data writes nothing.
     */
    void downloadFile(final String filePath, String url) {
        final RequestBuilder req = RequestBuilder.get().setUrl(url);
        req.sendAsync(new ResultCallback<Response>() {
            @Override
            public void onResult(Result<Response> res) {
                if (res.getData() != null) {
                    saveFile(filePath, res.getData().getBytes());
                }
            }
        });
    }

    void downloadBitmap(final String url) {
        final RequestBuilder req = RequestBuilder.get().setUrl(url);
        req.sendAsync(new ResultCallback<Response>() {
            @Override
            public void onResult(Result<Response> res) {
                if (res.getData() != null) {
                    byte[] input = res.getData().getBytes();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap tmp = BitmapFactory.decodeByteArray(input, 0, input.length, options);
                    // Bytes that are not a decodable image leave the cache untouched.
                    if (tmp == null) {
                        return;
                    }
                    // size is the pixel buffer byte count. For 1080x1920 at 4 bytes per pixel it
                    // is 4320 x 1920 = 8,294,400, above the 4 MB limit, so cal is 0.506, formatted
                    // to 0.5, and the bitmap becomes 540x960, about 2 MB; the factor applies to
                    // each side, so the area shrinks by its square.
                    int size = tmp.getRowBytes() * tmp.getHeight();
                    // Scale down bitmaps of 4 MB or more
                    if (size >= 4194304) {
                        // Locale.US fixes the decimal point, so parseFloat can read the formatted
                        // text under any device locale.
                        DecimalFormat df = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US));
                        float cal = 4194304f / size;
                        float scale = Float.parseFloat(df.format(cal));
                        Matrix matrix = new Matrix();
                        matrix.setScale(scale, scale);
                        tmp = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true);
                    }
                    // Stored under the request URL, the same key getCachedBitmap looks up.
                    bitmapCache.putBitmap(url, tmp);
                }
            }
        });
    }
}
