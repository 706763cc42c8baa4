package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

class DraggableFloatView extends CheckBoxView
        implements FloatController.FloatHost, Draggable {
    private final TouchHandler touchHandler = new TouchHandler(this);
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;

    private FloatWindowListener listener;
    private boolean attached;

    private int lastLayoutX;
    private int lastLayoutY;
    private int offsetX;
    private int offsetY;
    private int screenWidth;
    private int screenHeight;

    public interface FloatWindowListener {
        void onClick();

        void onMove(int x, int y);

        void onAttachChanged(boolean attached);

        void onVisibilityChanged(boolean hidden);

        void onShow();

        void onDismiss();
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

    @Override
    public void onDragStateChanged(boolean dragging) {
        if (listener != null) {
            listener.onAttachChanged(dragging);
        }
    }

    @Override
    public void onDragFinished() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onTargetChanged(int alpha) {
        setDrawAlpha(alpha);
    }

    @Override
    public void onScreenSizeChanged(int width, int height) {
        // The change is ignored while detached or when the size is unchanged. When detached, the
        // old size stays until the next show() refreshes the touch handler.
        if (!attached || (width == screenWidth && height == screenHeight)) {
            return;
        }
        screenWidth = width;
        screenHeight = height;
        touchHandler.refresh();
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

        // The offsets are accumulated before clamping, and clampPosition then rewrites both the
        // offsets and the layout parameters.
        clampPosition(offsetX += dx, offsetY += dy);
        touchHandler.updatePosition(offsetX, offsetY);
        dockState = touchHandler.dockState;

        onPositionChanged(touchHandler.positionX, touchHandler.positionY);
        // The window layout is updated only when the clamped window position actually changes.
        // Drags that only move the logical offset past an edge skip the WindowManager call.
        if (lastLayoutX == layoutParams.x && lastLayoutY == layoutParams.y) {
            return;
        }
        lastLayoutX = layoutParams.x;
        lastLayoutY = layoutParams.y;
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
            listener.onVisibilityChanged(locked);
        }
    }

    @Override
    public void onPositionChanged(int x, int y) {
        if (listener != null) {
            listener.onMove(x, y);
        }
    }

    void show() {
        // attached guards against adding the view twice. The touch handler is refreshed on every
        // call, even when the view is already showing.
        if (!attached) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }

        touchHandler.refresh();
    }

    /**
     * Calling this when already hidden does nothing. Removal errors are only printed, because
     * attached has already been cleared.
     */
    void hide() {
        if (!attached) {
            return;
        }

        touchHandler.release();
        attached = false;
        // The listener is dropped on hide, so it has to be set again after the next show().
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
        // The position is stored as fractions of the screen size, so it carries over across
        // rotation and screen-size changes. A value of -1 in both means nothing has been saved
        // yet.
        float pctX = PrefsStore.of(getClass().getName())
                .getFloat("pctX", -1.0F);
        float pctY = PrefsStore.of(getClass().getName())
                .getFloat("pctY", -1.0F);
        int x = (int) (pctX * screenWidth), y = (int) (pctY * screenHeight);

        // A saved pctX of -1 alone still counts as saved and gives a negative x, which
        // clampPosition pulls back to the edge.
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
        return touchHandler.handleTouch(ev);
    }

    @SuppressLint("ApplySharedPref")
    void savePosition(boolean recentInEffect) {
        float x = recentInEffect ?
                touchHandler.recentX :
                layoutParams.x;
        float y = recentInEffect ?
                touchHandler.recentY :
                layoutParams.y;
        // Dividing by the current screen size gives a fraction; for example, x=540 on a 1080-wide
        // screen is stored as 0.5. A zero screen size would store Infinity or NaN.
        float pctX = x / screenWidth, pctY = y / screenHeight;

        PrefsStore.of(getClass().getName())
                .putFloat("pctX", pctX)
                .commit();
        PrefsStore.of(getClass().getName())
                .putFloat("pctY", pctY)
                .commit();
    }

    // The window stays on screen; the logical offset may go up to half an icon past the edges
    private void clampPosition(int x, int y) {
        // For example, with a 100 px icon on a 1080-wide screen, x=-80 puts the window at 0 and
        // the offset at -50, while x=1100 puts the window at 980 and the offset at 1030.
        int margin = getIconSize() / 2;
        WindowManager.LayoutParams params = layoutParams;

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
