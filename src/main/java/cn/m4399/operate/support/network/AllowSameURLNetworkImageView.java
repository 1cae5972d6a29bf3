package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * A NetworkImageView that loads again when given the url it already shows, and can drop its load.
 */
public class AllowSameURLNetworkImageView extends NetworkImageView {
    private ImageLoader loader;
    /** True once the load has delivered its bitmap: the loader may still be delivering its batch. */
    private boolean loaded;

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void loadWithLoader(String url, ImageLoader loader, ImageLoader.DrawableFilter... filters) {
        this.loader = loader;
        loaded = false;
        release();
        super.loadWithLoader(url, loader, filters);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        loaded = bm != null;
        super.setImageBitmap(bm);
    }

    /**
     * Cancels a load still pending and shows the default image. A delivered picture stays: its
     * request is over, and cancelling it from its own delivery would change the loader's batch
     * while the loader goes through it.
     */
    public void release() {
        if (loader != null && !loaded) {
            setImageUrl(null, loader);
        }
    }
}
