/*
 * An immutable width and height pair. -1 and -2 equal Android's layout constants MATCH_PARENT and
 * WRAP_CONTENT.
 */
package com.elvatix.adunion.model;

/**
 * 原生广告尺寸; 宽为-1时占满, 高为-2时自适应
 */
public class NativeAdSize {
    private final int width;
    private final int height;

    public NativeAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
