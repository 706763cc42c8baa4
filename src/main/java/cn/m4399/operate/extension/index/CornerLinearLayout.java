/*
 * Lays out children like a LinearLayout and, while rounded is on, clips their drawing to a rounded
 * rectangle the size of the view.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of the user center pages and dialogs; when rounded its children are clipped to
 * rounded corners.
 */
public class CornerLinearLayout extends LinearLayout {
    private final Path clip = new Path();
    private boolean rounded;

    public CornerLinearLayout(Context context) {
        super(context);
    }

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
        // Redraws the view so the new clip setting shows without waiting for another change.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (rounded) {
            float radius = DialogHelper.toPx(8);
            // The path is rebuilt on every draw from the current width and height, so a resized
            // view gets matching corners. Only the children are clipped, because dispatchDraw runs
            // after the view's own background is drawn.
            clip.reset();
            clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        super.dispatchDraw(canvas);
    }
}
