/*
 * Runs as its own frame callback. start posts it on the view, and each run moves the view part way
 * toward its target. It reposts every 16 ms until the view arrives or stops moving, then tells the
 * listener. The running flag lets stop end the loop.
 */
package cn.m4399.operate;

/**
 * Slides a released view to the nearer side edge, frame by frame, and keeps it inside the area
 * vertically; the listener hears when it has settled.
 */
class EdgeScroller implements Runnable {
    private static final int FRAME_MS = 16;
    // Each frame covers a third of the distance left, at least this many pixels.
    private static final int MIN_STEP = 8;

    interface Listener {
        void onScrollEnd();
    }

    private final Draggable view;
    private final Listener listener;
    private boolean running;

    EdgeScroller(Draggable view, Listener listener) {
        this.view = view;
        this.listener = listener;
    }

    void start() {
        // Stopping first drops any frame already posted, so a second start never runs two loops
        // side by side.
        stop();
        running = true;
        view.postDelayed(this, FRAME_MS);
    }

    /**
     * Halts the slide where the view is; the listener is not told.
     */
    void stop() {
        running = false;
        view.removeCallbacks(this);
    }

    void release() {
        stop();
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        int x = view.getViewX(), y = view.getViewY(), size = view.getViewSize();
        // The horizontal target is the left edge when the view's centre is in the left half, and
        // flush with the right edge otherwise. The vertical target is y clamped into the area, or
        // 0 when the view is taller than the area.
        int targetX = x + size / 2 < view.getAreaWidth() / 2 ? 0 : view.getAreaWidth() - size;
        int targetY = Math.max(0, Math.min(y, view.getAreaHeight() - size));
        view.moveBy(step(targetX - x), step(targetY - y));
        // Done at the edge, or when the view no longer moves (detached).
        if (view.getViewX() == targetX && view.getViewY() == targetY
                || view.getViewX() == x && view.getViewY() == y) {
            running = false;
            listener.onScrollEnd();
        } else {
            view.postDelayed(this, FRAME_MS);
        }
    }

    private static int step(int distance) {
        if (Math.abs(distance) <= MIN_STEP) {
            return distance;
        }
        // A distance of 100 moves 33; 20 gives 6, raised to 8; 5 is taken whole, so the last step
        // lands exactly on the target.
        return Math.abs(distance / 3) < MIN_STEP ? Integer.signum(distance) * MIN_STEP : distance / 3;
    }
}
