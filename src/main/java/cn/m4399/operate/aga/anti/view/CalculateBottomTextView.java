package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link TextView} whose measured height drops the space below the
 * descent of the last visible line.
 */
public class CalculateBottomTextView extends TextView {
    private Rect firstLineBounds;
    private Rect lastLineBounds;

    public CalculateBottomTextView(Context context) {
        super(context);
        initRects();
    }

    public CalculateBottomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRects();
    }

    public CalculateBottomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRects();
    }

    private void initRects() {
        firstLineBounds = new Rect();
        lastLineBounds = new Rect();
    }

    private int calculateExtraBottom() {
        // Calculation will be used API 16+.
        if (Build.VERSION.SDK_INT < 16)
            return 0;

        int result = 0;
        if (getLineCount() > 0) {
            int lastLine = getLineCount() - 1;
            // With maxLines above the line count, the real last line is the last visible one.
            int lastVisibleLine = Math.min(getMaxLines(), getLineCount()) - 1;
            if (lastVisibleLine < 0)
                return result;

            // Get layout and bounds
            Layout layout = getLayout();
            int top = getLineBounds(lastVisibleLine, firstLineBounds);
            getLineBounds(lastLine, lastLineBounds);

            // Refine bottom if this view has been measured
            int currentHeight = getMeasuredHeight();
            // Height the layout would have if it ended at the last visible line instead of the
            // last line; with no line hidden, the subtracted part is zero.
            int desiredHeight = layout.getHeight() - (lastLineBounds.bottom - firstLineBounds.bottom);
            // Trimming only applies once the measured height equals that truncated height;
            // otherwise nothing is removed.
            if (currentHeight == desiredHeight) {
                // Get descent by the bounds of the last visible line, and remove it.
                int actualDescent = layout.getPaint().getFontMetricsInt().descent;
                // Space between the last visible line's bounds bottom and its
                // baseline-plus-descent, e.g. bottom 60, top 40, descent 12 gives 8.
                result = firstLineBounds.bottom - (top + actualDescent);
            }
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after the normal measure so the trim is taken off the height just computed.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - calculateExtraBottom());
    }
}
