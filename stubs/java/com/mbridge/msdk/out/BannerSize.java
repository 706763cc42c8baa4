package com.mbridge.msdk.out;

/**
 * Stand-in for the Mintegral ad SDK (an ad service, not rebuilt here): a banner's size type and size.
 */
public class BannerSize {
    final int type;
    final int width;
    final int height;

    public BannerSize(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
