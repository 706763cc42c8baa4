package com.mbridge.msdk.out;

/**
 * Stand-in for the Mintegral ad SDK (an ad service, not rebuilt here): a banner's size type and size.
 */
public class BannerSize {
    public BannerSize(int type, int width, int height) {
    }
}
