/*
 * Gives TouchHandler and EdgeScroller what they need to drive a floating view without knowing its
 * class. They read its position, size and area, move or place it, post frames on it, and tell it
 * about taps, long presses and settling.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * The view contract of {@link TouchHandler}: a view that can be moved, collapsed and dimmed.
 */
interface Draggable {
    Context getContext();

    boolean postDelayed(Runnable action, long delayMillis);

    boolean removeCallbacks(Runnable action);

    void setCollapsed(boolean collapsed);

    void moveBy(int dx, int dy);

    void onTap(boolean locked);

    void onLongPressChanged(boolean locked);

    int getViewX();

    int getViewY();

    int getViewSize();

    int getAreaWidth();

    int getAreaHeight();

    void onSettled();

    void setDimmed(boolean dimmed);

    void updatePosition(int x, int y);

    void onRelease();
}
