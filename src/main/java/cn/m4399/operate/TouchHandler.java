/*
 * Turns touch events on a floating view into drags, taps and long-press toggles. onTouchEvent
 * passes every event to a GestureDetector first. A tap, or long-press mode, consumes the event;
 * otherwise moves drag the view, and an up starts the EdgeScroller, whose onScrollEnd reports the
 * settle. After a release or a tap, a runnable collapses the view if 60 seconds pass without a new
 * down.
 */
package cn.m4399.operate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Touch event handler on the float view.
 */

class TouchHandler implements EdgeScroller.Listener {
    // 60 seconds
    private static final int LONG_PRESS_TIMEOUT_MS = 60 * 1000;
    /**
     * Static, so the value from the most recently built handler is shared by every instance.
     */
    private static int touchSlop;

    private final GestureDetector detector;
    private final EdgeScroller scroller;
    private final Draggable view;
    private int lastRawX;
    private int lastRawY;
    private boolean handled;
    private boolean longPressed;
    private boolean pendingRelease;

    /**
     * Edge codes set by updateEdgeState: 1 left, 2 right, 3 top, 4 bottom.
     */
    int mode = 1;
    int offsetX;
    float scale;
    int downX;
    int downY;

    /**
     * Runs when the timeout after the last touch has passed.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            view.setCollapsed(true);
            view.moveBy(0, 0);
        }
    };

    TouchHandler(Draggable view) {
        this.view = view;
        this.scroller = new EdgeScroller(view, this);
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        this.detector = new GestureDetector(view.getContext(),
                new GestureDetector.OnGestureListener() {
                    @Override
                    public void onShowPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (!longPressed) {
                            startLongPressTimer();
                        }
                        // The tap reaches the view in long-press mode or when the view lies within
                        // the isOutsideEdge tolerance; setting handled makes onTouchEvent skip
                        // dragging.
                        if (longPressed || !isOutsideEdge()) {
                            view.onTap(TouchHandler.this.longPressed);
                        }
                        handled = true;
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                            float distanceY) {
                        return false;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                           float velocityY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // Each long press flips the mode; while it is on, onTouchEvent skips its
                        // down handling and returns early for every event.
                        longPressed = !longPressed;
                        view.onLongPressChanged(longPressed);
                        startLongPressTimer();
                    }
                });
    }

    void startLongPressTimer() {
        scroller.start();
        // The scroller starts every time, but the collapse runnable is posted only outside
        // long-press mode.
        if (!longPressed) {
            view.postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT_MS);
        }
    }

    void cancelLongPressTimer() {
        scroller.release();
        view.removeCallbacks(longPressRunnable);
    }

    private boolean isOutOfBounds() {
        int viewX = view.getViewX();
        int viewY = view.getViewY();
        // View's boundary.
        int bound = view.getViewSize() / 2;
        // With a view size of 100 the allowed x range is -50 to areaWidth + 50; once the view
        // crosses it, drags are no longer applied.
        return viewX < -bound || viewX > view.getAreaWidth() + bound
                || viewY < -bound || viewY > view.getAreaHeight() + bound;
    }

    private boolean isOutsideEdge() {
        int viewX = view.getViewX();
        int viewY = view.getViewY();
        int viewSize = view.getViewSize();
        // Tolerance of a quarter of the view size
        int deviation = viewSize / 4;
        // With a view size of 100, deviation is 25, so x counts as outside below -25 or above
        // areaWidth - 75.
        return viewX < -deviation || viewX > view.getAreaWidth() - (deviation * 3)
                || viewY < -deviation || viewY > view.getAreaHeight() - (deviation * 3);
    }

    @Override
    public void onScrollEnd() {
        if (pendingRelease) {
            view.onSettled();
            pendingRelease = false;
        }
    }

    void updateEdgeState(int x, int y) {
        int viewSize = view.getViewSize();
        int tolerance = viewSize >> 1;
        offsetX = 0;
        scale = 0;
        int ninetyDegree;
        // Branches are tried in order, so the top edge wins over the sides; if none matches, mode
        // keeps its last value and offsetX and scale stay 0. With size 100 (tolerance 50) and y =
        // -25, offsetX is -90 and scale is 0.5.
        if (y <= 0) {
            mode = 3;
            ninetyDegree = (int) (180f * y / tolerance);
            offsetX = ninetyDegree;
            // The scale follows the rotation value.
            scale = Math.abs(ninetyDegree / 180f);
        } else if (y >= view.getAreaHeight() - viewSize) {
            mode = 4;
            // With areaHeight 1000 and size 100, y = 925 gives (925 - 1000 + 100) / 50 = 0.5.
            scale = (y - view.getAreaHeight() + viewSize) / (float) tolerance;
        } else if (x <= 0 && y < view.getAreaHeight() * 5 / 6) {
            mode = 1;
            ninetyDegree = (int) (90f * -x / tolerance);
            offsetX = ninetyDegree;
            scale = Math.abs(ninetyDegree / 90f);
        } else if (x >= view.getAreaWidth() - viewSize) {
            mode = 2;
            offsetX = (int) ((x - view.getAreaWidth() - viewSize) * -90f / tolerance);
            scale = (x - view.getAreaWidth() + viewSize) / (float) tolerance;
        }
    }

    boolean onTouchEvent(MotionEvent event) {
        // A fresh press cancels the pending collapse, stops any running scroll and undims the
        // view.
        if (!longPressed && event.getAction() == MotionEvent.ACTION_DOWN) {
            view.removeCallbacks(longPressRunnable);
            scroller.stop();
            view.setDimmed(false);
            downX = lastRawX = (int) event.getRawX();
            downY = lastRawY = (int) event.getRawY();
            handled = false;
        }

        // To guarantee gesture detecting is valid.
        detector.onTouchEvent(event);

        handled = handled || longPressed;
        if (handled) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int currentX = (int) event.getRawX();
            int currentY = (int) event.getRawY();
            int offsetX = currentX - lastRawX;
            int offsetY = currentY - lastRawY;
            lastRawX = currentX;
            lastRawY = currentY;
            // Make sure we really are moving the view rather than 'a portion of event'.
            boolean trackingFinger = Math.max(
                    Math.abs(lastRawX - downX), Math.abs(lastRawY - downY)) > touchSlop;
            // Make sure it's draggable, should be within the edges of Android Screen.
            if (trackingFinger && !isOutOfBounds()) {
                view.moveBy(offsetX, offsetY);
                view.updatePosition(view.getViewX(), view.getViewY());
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Handled in onScrollEnd once the scroller is done.
            pendingRelease = true;
            view.onRelease();
            // Restarts the scroller and, outside long-press mode, the 60-second collapse timer.
            startLongPressTimer();
        }

        return true;
    }
}
