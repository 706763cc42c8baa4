/*
 * Draws a dashed divider configured entirely by the view's tag string, parsed once in the
 * constructor; onDraw strokes a single path through the view, with a dash effect, on each redraw.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.ResourceUtils;

/**
 * 虚线分割线
 */
public class DashLineView extends View {
    private static final String HORIZONTAL_TAG = "h";

    private final boolean horizontal;
    private final Paint linePaint;
    private final Path linePath;

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The tag must be a string with at least four comma-separated fields, with whitespace
        // removed; "h, #CCCCCC, 3, 2" means horizontal, that color, 3 dp dashes, 2 dp gaps. A
        // missing tag, fewer fields or a non-integer length makes construction throw.
        String[] attr = ((String) this.getTag()).replaceAll("\\s*", "").split(",");
        // Any first field other than "h", ignoring case, gives a vertical line.
        horizontal = HORIZONTAL_TAG.equalsIgnoreCase(attr[0]);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(parseColor(attr[1]));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new DashPathEffect(new float[]{
                ResourceUtils.dpToPx((float) Integer.parseInt(attr[2])),
                ResourceUtils.dpToPx((float) Integer.parseInt(attr[3]))}, 0));

        linePath = new Path();
    }

    /**
     * An unparsable color yields transparent, so the line is invisible rather than construction
     * failing.
     */
    private int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
            return getResources().getColor(android.R.color.transparent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        linePath.reset();
        // Stroke thickness is set from the view's current height or width on each draw, so size
        // changes apply on the next redraw.
        if (horizontal) {
            linePaint.setStrokeWidth(height);
            linePath.moveTo(0, height >> 2);
            linePath.lineTo(width, height >> 2);
        } else {
            linePaint.setStrokeWidth(width);
            linePath.moveTo(width, 0);
            linePath.lineTo(width, height);
        }
        canvas.drawPath(linePath, linePaint);
    }
}
