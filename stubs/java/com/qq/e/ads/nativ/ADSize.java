package com.qq.e.ads.nativ;

/**
 * Stand-in for the Tencent GDT ad SDK (an ad service, not rebuilt here): the size asked for a native express ad.
 */
public class ADSize {
    /**
     * Width and height are dropped in this stub. The real class keeps them.
     */
    public ADSize(int width, int height) {
    }
}
