/*
 * Rotating refresh icon. A long, linear animator steps a counter, each step adds 5 degrees, and
 * onDraw rotates the canvas about the view centre. stopSpinning lets it keep turning until it is
 * near upright and then cancels it. The view is disabled while it spins.
 */
package cn.m4399.operate.account.verify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * 中央转圈圈圈
 */
public class LoadingView extends ImageView implements ValueAnimator.AnimatorUpdateListener {
    private static final float DEGREES_PER_STEP = 5.0f;

    private final ValueAnimator animator = ValueAnimator.ofInt(214748364);

    private int angle = 0;
    private boolean stopping = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void startSpinning() {
        setEnabled(false);
        stopping = false;
        // If called while a stop is pending, it only clears the flag and keeps the animation that
        // is already running.
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void stopSpinning() {
        setEnabled(true);
        stopping = true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int n = (int) animation.getAnimatedValue();
        // The counter is wrapped to one turn. For example, n = 71 gives 355 degrees.
        angle = (int) (DEGREES_PER_STEP * n % 360f);

        // It only stops within 10 degrees of upright and then snaps to 0, so the icon never
        // freezes mid-turn.
        if (stopping && (angle < 10 || angle > 350)) {
            angle = 0;
            animation.cancel();
        }

        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(angle, getWidth() >> 1, getHeight() >> 1);
        super.onDraw(canvas);
        canvas.restore();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.setDuration(Integer.MAX_VALUE);
    }
}
