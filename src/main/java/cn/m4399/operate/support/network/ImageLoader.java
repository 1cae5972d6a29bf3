/*
 * Wraps Volley's ImageLoader with a cache mode, optional request headers and a fluent builder that
 * loads one URL into one of the package's network image views. createLoader picks the in-memory
 * cache by mode, and makeImageRequest decides by mode whether Volley's own response cache is also
 * used. The with… methods store url, placeholders, headers, filters and callback on the loader
 * itself, and displayInto reads them. They must therefore be set before displayInto, and they
 * persist into later calls on the same loader, including the shared instance from getInstance.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

    private String url;
    /**
     * Cache mode from createLoader: 0 uses neither cache, 1 uses only Volley's response cache, 2
     * uses only the in-memory LRU, and 3 uses both. Any other value behaves like 2.
     */
    private int mode;
    private int defaultImageResId;
    private int errorImageResId;
    private Map<String, String> headers;
    private DrawableFilter[] filters;
    private ResultCallback<Void> callback;

    /**
     * Created lazily by getInstance and null until its first call.
     */
    static ImageLoader instance = null;

    private ImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    public static ImageLoader getInstance() {
        // The shared loader uses mode 2, backed by an in-memory LRU cache
        if (null == instance) {
            instance = createLoader(2);
        }
        return instance;
    }

    /**
     * Modes 0 and 1 get a cache that stores nothing. Every other value gets its own new 8 MiB LRU
     * for each loader created.
     */
    public static ImageLoader createLoader(int cacheMode) {
        ImageCache cache;
        switch (cacheMode) {
            case 0:
            case 1:
                cache = new NoBitmapCache();
                break;

            default:
                cache = new LruBitmapCache();
        }
        ImageLoader loader = new ImageLoader(NetworkClient.queue, cache);
        loader.mode = cacheMode;
        return loader;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(
            String requestUrl, int maxWidth, int maxHeight,
            ImageView.ScaleType scaleType, final String key) {
        // Both listeners route through the base class hooks, keyed by the cache key, so the base
        // class can notify every view waiting on that key.
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                onGetImageSuccess(key, bitmap);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(key, error);
            }
        };
        // ARGB_8888 decodes at 4 bytes per pixel, which is the size the LRU's sizeOf ends up
        // charging.
        ImageRequest request = new ImageRequest(requestUrl, listener, maxWidth,
                maxHeight, scaleType, Bitmap.Config.ARGB_8888, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // A copy is built each time Volley asks. If withHeader was never called, an empty
                // map is sent.
                return headers != null ?
                        new HashMap<>(headers) :
                        new HashMap<String, String>();
            }
        };

        request.setShouldCache(mode == 1 || mode == 3);

        return request;
    }

    @Override
    protected void onGetImageError(String cacheKey, VolleyError error) {
        super.onGetImageError(cacheKey, error);
        if (null != callback) {
            callback.onResult(Result.FAILURE);
        }
    }

    public static class LruBitmapCache extends LruCache<String, Bitmap> implements ImageCache {
        public LruBitmapCache() {
            super(8 * 1024 * 1024);
        }

        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            // Counts the bytes in the pixel rows. For example, a 100×100 ARGB_8888 bitmap has 400
            // row bytes × 100 rows = 40,000 bytes, so 209 of them fit in 8,388,608 bytes before
            // the least recently used one is evicted.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        public Bitmap getBitmap(String cacheKey) {
            return get(cacheKey);
        }

        @Override
        public void putBitmap(String cacheKey, Bitmap value) {
            put(cacheKey, value);
        }
    }

    /**
     * Every lookup misses, so each display fetches the image through the queue again.
     */
    static class NoBitmapCache implements ImageCache {
        @Override
        public Bitmap getBitmap(String cacheKey) {
            return null;
        }

        @Override
        public void putBitmap(String cacheKey, Bitmap bitmap) {
            // Do nothing
        }
    }

    public ImageLoader withDefaultImage(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
        return this;
    }

    public ImageLoader withErrorImage(int errorImageResId) {
        this.errorImageResId = errorImageResId;
        return this;
    }

    /**
     * The map is created on first use. Empty keys are ignored, and a null or empty value is stored
     * as "".
     */
    public ImageLoader withHeader(String key, String value) {
        if (null == headers) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
        return this;
    }

    /**
     * A resource id of 0 means not set, so the view keeps any placeholder it already has.
     */
    public void displayInto(AllowSameURLNetworkImageView imageView) {
        if (defaultImageResId != 0) {
            imageView.setDefaultImageResId(defaultImageResId);
        }
        if (errorImageResId != 0) {
            imageView.setErrorImageResId(errorImageResId);
        }
        imageView.loadWithLoader(url, this, filters);
    }

    /**
     * Same steps as the other overload. NetworkImageView applies the filters in setImageBitmap
     * once the bitmap arrives.
     */
    public void displayInto(NetworkImageView imageView) {
        if (defaultImageResId != 0) {
            imageView.setDefaultImageResId(defaultImageResId);
        }
        if (errorImageResId != 0) {
            imageView.setErrorImageResId(errorImageResId);
        }
        imageView.loadWithLoader(url, this, filters);
    }

    public ImageLoader withCallback(ResultCallback<Void> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * The array reference is stored as given.
     */
    public ImageLoader withFilters(DrawableFilter... transformers) {
        this.filters = transformers;
        return this;
    }

    public ImageLoader withUrl(String url) {
        this.url = url;
        return this;
    }

    public interface ImageCache extends com.android.volley.toolbox.ImageLoader.ImageCache {
    }

    public interface DrawableFilter {
        Drawable apply(BitmapDrawable input);
    }
}
