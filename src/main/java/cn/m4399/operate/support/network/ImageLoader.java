package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Sdk;

/**
 * Loads images by URL into image views: fetched and decoded off the main thread, kept in a memory
 * cache by URL, then run through the request's transformers and shown on the main thread.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private final LruCache<String, Bitmap> cache;

    private ImageLoader(int cacheBytes) {
        cache = new LruCache<String, Bitmap>(cacheBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
        }
        return instance;
    }

    /**
     * @param attempts how many times a failed fetch is tried in all
     */
    public static Request create(int attempts) {
        return new Request(attempts);
    }

    /**
     * Turns the loaded bitmap into the drawable that is shown; called on the main thread.
     */
    public interface BitmapTransformer {
        Drawable transform(BitmapDrawable bitmap);
    }

    public static class Request {
        private final int attempts;
        private final Map<String, String> headers = new LinkedHashMap<>();
        String url;
        private int placeholder;
        private int error;
        private BitmapTransformer[] transformers = new BitmapTransformer[0];
        private Callback<Void> onError;

        private Request(int attempts) {
            this.attempts = Math.max(1, attempts);
        }

        public Request url(String url) {
            this.url = url;
            return this;
        }

        public Request header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Request placeholder(int drawableRes) {
            placeholder = drawableRes;
            return this;
        }

        public Request error(int drawableRes) {
            error = drawableRes;
            return this;
        }

        public Request transforms(BitmapTransformer[] transformers) {
            this.transformers = transformers;
            return this;
        }

        public Request withTransformer(BitmapTransformer transformer) {
            return transforms(new BitmapTransformer[]{transformer});
        }

        /**
         * The callback gets a failure on the main thread when the image cannot be had.
         */
        public Request onError(Callback<Void> onError) {
            this.onError = onError;
            return this;
        }

        /**
         * Call on the main thread. A cached image is shown at once; otherwise the placeholder is
         * shown while the image loads.
         */
        public void into(final ImageView view) {
            if (view instanceof NetworkImageView) {
                ((NetworkImageView) view).bind(this);
            }
            final ImageLoader loader = getInstance();
            Bitmap cached = url == null ? null : loader.cache.get(url);
            if (cached != null) {
                show(view, cached);
                return;
            }
            if (placeholder != 0) {
                view.setImageResource(placeholder);
            }
            Sdk.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = fetch();
                    if (bitmap != null) {
                        loader.cache.put(url, bitmap);
                    }
                    HttpClient.onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (view instanceof NetworkImageView && !((NetworkImageView) view).isLoading(Request.this)) {
                                return; // cancelled or replaced by a newer load
                            }
                            if (bitmap != null) {
                                show(view, bitmap);
                            } else {
                                fail(view);
                            }
                        }
                    });
                }
            });
        }

        private Bitmap fetch() {
            if (url == null || url.isEmpty()) {
                return null;
            }
            for (int i = 0; i < attempts; i++) {
                HttpClient client = HttpClient.getRequest().url(url);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    client.header(header.getKey(), header.getValue());
                }
                ApiResponse response = client.execute();
                if (response.code() == 0) {
                    byte[] body = response.getBody();
                    // A reply that is no image is not tried again.
                    return BitmapFactory.decodeByteArray(body, 0, body.length);
                }
            }
            return null;
        }

        private void show(ImageView view, Bitmap bitmap) {
            Drawable drawable = new BitmapDrawable(view.getResources(), bitmap);
            for (BitmapTransformer transformer : transformers) {
                if (drawable instanceof BitmapDrawable) {
                    drawable = transformer.transform((BitmapDrawable) drawable);
                }
            }
            view.setImageDrawable(drawable);
        }

        private void fail(ImageView view) {
            if (view instanceof NetworkImageView) {
                ((NetworkImageView) view).bind(null); // nothing shown: the same URL may load again
            }
            if (error != 0) {
                view.setImageResource(error);
            }
            if (onError != null) {
                onError.onResult(new AlResult<Void>(AlResult.NETWORK_ERROR_OTHER, false, "image not loaded: " + url));
            }
        }
    }
}
