/*
 * Declares the calls shared by the float ball's controller and its touch handling: gesture and
 * drag events flow in, while screen size and current offset are read back to place the ball.
 */
package cn.m4399.operate;

/**
 * The float ball as its controller and the touch logic see it: gestures, position and the screen
 * area it moves in.
 */
interface FloatHost {
    void onClick();

    void onShowRequested();

    void onStateChanged(boolean shrinking);

    void onDragStateChanged(boolean dragging);

    void onDragFinished();

    void onTargetChanged(int alpha);

    void onScreenSizeChanged(int width, int height);

    int getScreenWidth();

    int getScreenHeight();

    int getOffsetX();

    int getOffsetY();

    void onDrag(int dx, int dy);

    void onFocusChanged(boolean locked);

    void onPositionChanged(int x, int y);
}
