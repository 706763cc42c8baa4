/*
 * Shows an image loaded from a URL. setImageUrl hands the URL to ImageLoader.create(3) unless it
 * equals the URL last bound. bind records a request and its URL, isLoading compares a request with
 * the bound one by identity, and drop forgets the bound request.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows the image at a URL, through ImageLoader. Setting the URL it already
 * shows does nothing.
 */
public class NetworkImageView extends ImageView {
    private String url;
    private ImageLoader.Request loading;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        // A null url never matches, so it always goes on to the loader. reloadsSameUrl returns
        // false here, so only a same-package subclass that overrides it can force a reload of the
        // same URL.
        if (url != null && url.equals(this.url) && !reloadsSameUrl()) {
            return;
        }
        ImageLoader.create(3).url(url).into(this);
    }

    boolean reloadsSameUrl() {
        return false;
    }

    void bind(ImageLoader.Request request) {
        loading = request;
        url = request == null ? null : request.url;
    }

    boolean isLoading(ImageLoader.Request request) {
        return loading == request;
    }

    /**
     * Drops the pending load, so what it brings is not shown.
     */
    void drop() {
        // Only the request is cleared and url keeps its value, so a later setImageUrl with that
        // same URL still returns early.
        loading = null;
    }
}
