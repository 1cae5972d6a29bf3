package cn.m4399.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A NetworkImageView that loads again when given the url it already shows, and can drop its load.
 */
public class AllowSameURLNetworkImageView extends NetworkImageView {
    private ImageLoader loader;

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void loadWithLoader(String url, ImageLoader loader, ImageLoader.DrawableFilter... filters) {
        this.loader = loader;
        release();
        super.loadWithLoader(url, loader, filters);
    }

    /**
     * Cancels the pending load and shows the default image.
     */
    public void release() {
        if (loader != null) {
            setImageUrl(null, loader);
        }
    }
}
