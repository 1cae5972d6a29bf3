/*
 * Extends Volley's NetworkImageView so that drawable filters can run on the downloaded bitmap
 * before it is shown. loadWithLoader or loadImage stores the filters just before the URL is set.
 * setImageBitmap, which the base view calls when the image arrives, reads them.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.util.Support;

/**
 * Image view to fetch image from network.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    private ImageLoader.DrawableFilter[] transformers;

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called by ImageLoader.displayInto. The filters stored here also apply to any later bitmap
     * set on this view until they are replaced.
     */
    void loadWithLoader(String url, ImageLoader loader, ImageLoader.DrawableFilter... filters) {
        transformers = filters;
        super.setImageUrl(url, loader);
    }

    public void loadImage(String url, ImageLoader.DrawableFilter... filters) {
        transformers = filters;
        super.setImageUrl(url, Support.getNetworkManager());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null && transformers != null) {
            Drawable drawable = null;
            // Each filter receives a new BitmapDrawable of the original bitmap, not the previous
            // filter's output, so the drawable kept is the last filter's result.
            for (ImageLoader.DrawableFilter transformer : transformers) {
                drawable = transformer.apply(new BitmapDrawable(bm));
            }
            // If the last filter returned null, or the array is empty, the plain bitmap is shown
            // instead.
            if (drawable != null) {
                super.setImageDrawable(drawable);
                return;
            }
        }
        super.setImageBitmap(bm);
    }
}
