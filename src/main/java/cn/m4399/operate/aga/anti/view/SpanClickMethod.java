/*
 * Movement method that turns taps on a TextView into clicks on the ClickableSpan under the finger,
 * shared as one lazily created instance.
 */
package cn.m4399.operate.aga.anti.view;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class SpanClickMethod extends BaseMovementMethod {

    private static SpanClickMethod instance;

    private SpanClickMethod() {
    }

    public static SpanClickMethod getInstance() {
        if (instance == null) {
            synchronized (SpanClickMethod.class) {
                if (instance == null) {
                    instance = new SpanClickMethod();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates: a touch at x 50 with total left
            // padding 10 and scroll 0 lands at layout x 40.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only the first span at that offset is clicked, and only on ACTION_UP; ACTION_DOWN
            // just looks it up.
            ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);

            if (spans.length != 0) {
                if (action == MotionEvent.ACTION_UP)
                    spans[0].onClick(widget);
            }
        }
        // Every event, with or without a span, is reported handled, so the base class handling is
        // never reached.
        return true;
    }
}
