/*
 * Hosts a small icon as its own window through WindowManager and lets the user drag, tap and
 * long-press it. Raw touches go to a TouchHandler built with this view as host. The Draggable
 * methods at the end forward to the FloatHost callbacks, which either change the drawing or notify
 * a single FloatWindowListener. Position is kept twice: a logical offset that may run half an icon
 * past the screen edges, and window layout coordinates that stay on screen; clampPosition sets
 * both. Drags do nothing until show has attached the window, and positions persist as screen
 * fractions through savePosition and restorePosition.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

class DraggableFloatView extends CheckBoxView
        implements FloatHost, Draggable {
    /**
     * Receives every touch event from onTouchEvent and is constructed with this view as its host.
     */
    private final TouchHandler touchHandler = new TouchHandler(this);
    /**
     * The same object is passed to addView and updateViewLayout, so clampPosition edits the live
     * window position in place.
     */
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;

    private FloatWindowListener listener;
    private boolean attached;

    /**
     * Last layout coordinates pushed to the window manager; onDrag compares against them to skip
     * redundant window updates.
     */
    private int lastLayoutX;
    private int lastLayoutY;
    /**
     * Logical icon position, which may sit up to half an icon outside the screen, unlike
     * layoutParams.x and y.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Read at construction and replaced by onScreenSizeChanged; saved positions are stored as
     * fractions of these values.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Every callback is skipped while no listener is set, including after hide has cleared it.
     */
    public interface FloatWindowListener {
        void onClick();

        void onMove(int x, int y);

        void onAttachChanged(boolean attached);

        void onLockChanged(boolean locked);

        void onShow();

        void onReleased();
    }

    DraggableFloatView(Context ctx, ViewConfig config) {
        super(ctx, config);

        layoutParams = WindowHelper.createLayoutParams(ctx);
        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> wh = WindowHelper.getScreenSize(ctx);
        screenWidth = wh.first;
        screenHeight = wh.second;
    }

    void setListener(FloatWindowListener f) {
        listener = f;
    }

    @Override
    public void onClick() {
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public void onShowRequested() {
        if (listener != null) {
            listener.onShow();
        }
    }

    @Override
    public void onStateChanged(boolean shrinking) {
        setHidden(shrinking);
    }

    /**
     * The drag flag is reported through onAttachChanged; onRelease below calls this with false.
     */
    @Override
    public void onDragStateChanged(boolean dragging) {
        if (listener != null) {
            listener.onAttachChanged(dragging);
        }
    }

    @Override
    public void onDragFinished() {
        if (listener != null) {
            listener.onReleased();
        }
    }

    @Override
    public void onTargetChanged(int alpha) {
        setDrawAlpha(alpha);
    }

    @Override
    public void onScreenSizeChanged(int width, int height) {
        // Ignored while detached or when the size is unchanged, so repeated notifications with the
        // same size do nothing; otherwise the new size is stored and the long-press timer
        // restarts.
        if (!attached || (width == screenWidth && height == screenHeight)) {
            return;
        }
        screenWidth = width;
        screenHeight = height;
        touchHandler.startLongPressTimer();
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public int getOffsetX() {
        return offsetX;
    }

    @Override
    public int getOffsetY() {
        return offsetY;
    }

    @Override
    public void onDrag(int dx, int dy) {
        if (!attached) return;

        // The compound assignments run before the call, so clampPosition gets the accumulated
        // offsets; for example offset 100 plus dx 20 passes 120.
        clampPosition(offsetX += dx, offsetY += dy);
        touchHandler.updateEdgeState(offsetX, offsetY);
        // Copies the handler's mode, recomputed by updateEdgeState just above, into the direction
        // field.
        direction = touchHandler.mode;

        setTransition(touchHandler.offsetX, touchHandler.scale);
        // When clamping leaves the window where it was, for example while dragging past an edge
        // where only the logical offset moves, no window update is sent.
        if (lastLayoutX == layoutParams.x && lastLayoutY == layoutParams.y) {
            return;
        }
        lastLayoutX = layoutParams.x;
        lastLayoutY = layoutParams.y;
        // Any exception from the window manager is printed and not rethrown, so the drag
        // continues.
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFocusChanged(boolean locked) {
        setLocked(locked);
        if (listener != null) {
            listener.onLockChanged(locked);
        }
    }

    @Override
    public void onPositionChanged(int x, int y) {
        if (listener != null) {
            listener.onMove(x, y);
        }
    }

    /**
     * The window is added only on the first call; later calls just restart the long-press timer.
     */
    void show() {
        if (!attached) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }

        touchHandler.startLongPressTimer();
    }

    void hide() {
        if (!attached) {
            return;
        }

        touchHandler.cancelLongPressTimer();
        attached = false;
        // The listener is dropped here, so setListener must be called again after a later show for
        // callbacks to reach anyone.
        listener = null;
        try {
            windowManager.removeViewImmediate(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    boolean isShowing() {
        return attached;
    }

    void restorePosition() {
        float pctX = PrefsStore.of(getClass().getName())
                .getFloat("pctX", -1.0F);
        float pctY = PrefsStore.of(getClass().getName())
                .getFloat("pctY", -1.0F);
        // Stored values are fractions of the screen, so 0.5 on a 1080-wide screen gives x 540; an
        // unset value reads as -1.
        int x = (int) (pctX * screenWidth), y = (int) (pctY * screenHeight);

        // The dock-side defaults apply only when both fractions are unset. If just one is unset,
        // -1 times the screen size gives a negative coordinate, and clampPosition pins it to the
        // edge.
        if (pctX == -1.0F && pctY == -1.0F) {
            // 1: bottom centre, 2: right middle, 3: top centre, otherwise left middle
            if (SdkSettings.instance.dockSide == 1) {
                clampPosition((screenWidth - getIconSize()) / 2, screenHeight - getIconSize());
            } else if (SdkSettings.instance.dockSide == 2) {
                clampPosition(screenWidth - getIconSize(), (screenHeight - getIconSize()) / 2);
            } else if (SdkSettings.instance.dockSide == 3) {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    clampPosition(
                            (screenWidth - getIconSize()) / 2 +
                                    DeviceHelper.statusBarHeight(), 0);
                } else {
                    clampPosition((screenWidth - getIconSize()) / 2, 0);
                }
            } else {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    clampPosition(0, (screenHeight - getIconSize()) / 2);
                } else {
                    clampPosition(0,
                            (screenHeight - getIconSize()) / 2 + DeviceHelper.statusBarHeight());
                }
            }
        } else {
            clampPosition(x, y);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchHandler.onTouchEvent(ev);
    }

    @SuppressLint("ApplySharedPref")
    void savePosition(boolean recentInEffect) {
        // With recentInEffect, the handler's touch-down coordinates are stored instead of the
        // current window position.
        float x = recentInEffect ?
                touchHandler.downX :
                layoutParams.x;
        float y = recentInEffect ?
                touchHandler.downY :
                layoutParams.y;
        // Float division, so x 540 on a 1080-wide screen stores 0.5; a zero size gives an infinite
        // or NaN value rather than an exception.
        float pctX = x / screenWidth, pctY = y / screenHeight;

        PrefsStore.of(getClass().getName())
                .putFloat("pctX", pctX)
                .commit();
        PrefsStore.of(getClass().getName())
                .putFloat("pctY", pctY)
                .commit();
    }

    // Draggable: the touch handler's names for the host callbacks above.
    private static final int DIMMED_ALPHA = 128;

    @Override
    public void setCollapsed(boolean collapsed) {
        onStateChanged(collapsed);
    }

    @Override
    public void moveBy(int dx, int dy) {
        onDrag(dx, dy);
    }

    @Override
    public void onTap(boolean locked) {
        onClick();
    }

    @Override
    public void onLongPressChanged(boolean locked) {
        onFocusChanged(locked);
    }

    /**
     * Returns the logical offset, not the clamped window coordinate.
     */
    @Override
    public int getViewX() {
        return offsetX;
    }

    @Override
    public int getViewY() {
        return offsetY;
    }

    @Override
    public int getViewSize() {
        return getIconSize();
    }

    @Override
    public int getAreaWidth() {
        return screenWidth;
    }

    @Override
    public int getAreaHeight() {
        return screenHeight;
    }

    @Override
    public void onSettled() {
        onDragFinished();
    }

    /**
     * Dimmed draws at alpha 128 out of 255; otherwise the icon is fully opaque.
     */
    @Override
    public void setDimmed(boolean dimmed) {
        onTargetChanged(dimmed ? DIMMED_ALPHA : 255);
    }

    @Override
    public void updatePosition(int x, int y) {
        onPositionChanged(x, y);
    }

    @Override
    public void onRelease() {
        onDragStateChanged(false);
    }

    // The window stays on screen; the logical offset may go up to half an icon past the edges
    private void clampPosition(int x, int y) {
        // Margin is half an icon. With a 100-pixel icon on a 1080-wide screen, x 1050 gives window
        // x 980 and logical offset 1030, while x -80 gives window x 0 and offset -50.
        int margin = getIconSize() / 2;
        WindowManager.LayoutParams params = layoutParams;

        // Both start from the raw request and are then clamped separately, so the window and the
        // logical offset can differ near edges.
        offsetX = x;
        params.x = offsetX;
        offsetY = y;
        params.y = offsetY;

        int size = getIconSize();
        if (x < 0) {
            layoutParams.x = 0;
        } else if (x > screenWidth - size) {
            layoutParams.x = screenWidth - size;
        }
        if (y < 0) {
            layoutParams.y = 0;
        } else if (y > screenHeight - size) {
            layoutParams.y = screenHeight - size;
        }

        if (offsetX < -margin) {
            offsetX = -margin;
        } else if (offsetX > screenWidth - margin) {
            offsetX = screenWidth - margin;
        }
        if (offsetY < -margin) {
            offsetY = -margin;
        } else if (offsetY > screenHeight - margin) {
            offsetY = screenHeight - margin;
        }
    }
}
