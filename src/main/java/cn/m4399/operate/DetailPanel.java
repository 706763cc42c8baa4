/*
 * Shows a dark, padded text panel in its own WindowManager window, and touches pass through it.
 * show sets the text and adds the window once, locate moves it beside the ball, and dismiss
 * removes it. The attached flag keeps adding and removing paired, and window errors are printed
 * and otherwise ignored.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The pay-status panel beside the float ball: the payment in progress, then its result.
 */
@SuppressLint("ViewConstructor")
class DetailPanel extends TextView {
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * The last payment and result shown, kept so retry can show them again.
     */
    private FloatConfig.FloatEvent event;
    private FloatConfig.FloatState state;
    private boolean attached;
    private int screenWidth;

    DetailPanel(Activity activity) {
        super(activity);
        layoutParams = WindowHelper.createLayoutParams(activity);
        // Not touchable, so taps fall through to whatever lies beneath the panel.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = WindowHelper.getScreenSize(activity).first;

        setBackgroundColor(0xCC000000);
        setTextColor(Color.WHITE);
        int padding = (int) (getResources().getDisplayMetrics().density * 8);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Shows the payment, with its result when the state is given.
     */
    void show(FloatConfig.FloatEvent event, FloatConfig.FloatState state) {
        this.event = event;
        this.state = state;
        // Without a state, the text is the event title, a space and the amount; with a state, it
        // is the state's message alone.
        setText(state == null ? event.title + " " + event.amount : state.message);
        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the last payment again.
     */
    void retry() {
        if (event != null) {
            show(event, state);
        }
    }

    /**
     * Places the panel next to the ball at (x, y) of the given size, on the side facing the
     * middle of the screen.
     */
    void locate(int x, int y, int size) {
        // The ball's centre picks the side. With screenWidth 1080, a 60-pixel ball at x 100 has
        // its centre at 130, left of 540, so the panel starts at x 160. A ball at x 1000 puts the
        // panel on the right with x 80, so it ends at the ball's left edge.
        if (x + size / 2 < screenWidth / 2) {
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = Math.max(0, x + size);
        } else {
            // With right gravity x counts from the right edge.
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.x = Math.max(0, screenWidth - x);
        }
        layoutParams.y = Math.max(0, y);
        if (attached) {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void onScreenSizeChanged(int width, int height) {
        // Only the width is kept, and it takes effect at the next locate; the panel does not move
        // now.
        screenWidth = width;
    }

    void dismiss() {
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
