/*
 * Tells NetworkImageView to reload a URL it already shows, and exposes the package-level drop and
 * bind(null) as public cancelLoad and reset.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A NetworkImageView that loads again when given the URL it already shows.
 */
public class AllowSameURLNetworkImageView extends NetworkImageView {

    public AllowSameURLNetworkImageView(Context context) {
        super(context);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    boolean reloadsSameUrl() {
        return true;
    }

    /**
     * The pending load, if any, neither shows its image nor reports its error.
     */
    public void cancelLoad() {
        drop();
    }

    /**
     * Cancels the pending load and forgets the URL; the image shown stays.
     */
    public void reset() {
        // ImageLoader shows a result only while isLoading holds for its request; binding null
        // replaces the current request.
        bind(null);
    }
}
