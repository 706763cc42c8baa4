package com.qq.e.ads.nativ;

/**
 * Stand-in for the Tencent GDT ad SDK (an ad service, not rebuilt here): the size asked for a native express ad.
 */
public class ADSize {
    final int width;
    final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
