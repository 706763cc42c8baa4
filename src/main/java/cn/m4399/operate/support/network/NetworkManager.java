/*
 * Runs once at start-up. Its only work is to call ImageLoader.getInstance(), so the shared loader
 * exists before any image is requested.
 */
package cn.m4399.operate.support.network;

import android.content.Context;

/**
 * Sets up the network layer at SDK start.
 */
public class NetworkManager {

    /**
     * Prepares the shared image loader and its memory cache before the first screen needs it.
     */
    public static void init(Context context) {
        ImageLoader.getInstance();
    }
}
