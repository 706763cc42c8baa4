/*
 * Draws a 270-degree arc as the ImageView's image and spins it. start builds a Spinner, sets it on
 * the view, then starts it. The Spinner then reschedules itself every frame, advancing its angle
 * and redrawing. Visibility changes reported to the drawable pause and resume that loop.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Turns an ImageView into a spinning circular progress indicator. Clearing the image drawable
 * stops it.
 */
public class ProgressBarHelper {
    private static final int DEFAULT_STROKE_DP = 3;

    public static void start(ImageView view) {
        start(view, ResourceUtils.getColorById(R.color.m4399_color_progress), 0);
    }

    /**
     * @param color       arc colour
     * @param strokeWidth arc width in pixels, 0 for the default
     */
    public static void start(ImageView view, int color, int strokeWidth) {
        if (null == view) {
            return;
        }
        // A width of zero or less falls back to 3 dp converted to pixels.
        Spinner spinner = new Spinner(color, strokeWidth > 0 ? strokeWidth : ResourceUtils.dpToPx(DEFAULT_STROKE_DP));
        // The drawable is set before start because scheduleSelf goes through the drawable's
        // callback, which setImageDrawable installs. Started earlier, no frame would be queued,
        // yet running would already be true, so later start calls would do nothing.
        view.setImageDrawable(spinner);
        spinner.start();
    }

    private static class Spinner extends Drawable implements Animatable, Runnable {
        /**
         * At 12 degrees a frame, a full turn takes 30 frames, about 480 ms.
         */
        private static final long FRAME_MS = 16;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        /**
         * Start of the arc in degrees, always a multiple of 12 below 360.
         */
        private float angle;
        /**
         * Decides whether run queues the next frame.
         */
        private boolean running;

        Spinner(int color, int strokeWidth) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The stroke is centred on the path, so insetting by half its width keeps it inside
            // the bounds; a 6 px stroke in 0..48 bounds gives an oval of 3..45.
            float inset = paint.getStrokeWidth() / 2;
            oval.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
            // A 270-degree sweep leaves a quarter gap that rotates with angle; useCenter false
            // draws only the arc, not a wedge.
            canvas.drawArc(oval, angle, 270, false, paint);
        }

        @Override
        public void run() {
            // The modulo wraps 348 + 12 back to 0.
            angle = (angle + 12) % 360;
            invalidateSelf();
            // The next frame is queued only while running, so the loop ends once stop clears the
            // flag and removes the frame already queued.
            if (running) {
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            }
        }

        @Override
        public void start() {
            // Without this guard a second start would queue a second loop, and the arc would turn
            // twice as fast.
            if (!running) {
                running = true;
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            }
        }

        @Override
        public void stop() {
            running = false;
            unscheduleSelf(this);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public boolean setVisible(boolean visible, boolean restart) {
            // Super records the new visibility and reports whether it changed. The schedule
            // follows the requested state either way, so hiding pauses the spin and showing
            // resumes it.
            boolean changed = super.setVisible(visible, restart);
            if (!visible) {
                stop();
            } else {
                start();
            }
            return changed;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Only the arc is painted and the rest stays transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
