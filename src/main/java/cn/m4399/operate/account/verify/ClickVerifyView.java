/*
 * Records up to four taps on an image and draws each as a green numbered disc. When the fourth tap
 * lands, it reports all four scaled into a 544 by 306 coordinate space. Taps after the fourth are
 * ignored until reset clears the list and restarts numbering at 1.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 点击验证码图片区域。
 */
 public class ClickVerifyView extends ImageView {

    /**
     * Number for the next tap, starting at 1. reset sets it back to 1.
     */
    int nextNumber = 1;
    private final List<Click> clicks = new ArrayList<>();
    private final Paint paint = new Paint();
    final float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
            getResources().getDisplayMetrics());
    final float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
            getResources().getDisplayMetrics());
    private ResultListener listener;

     public ClickVerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    static class Click {
        int x;
        int y;
        int number;

        Click(int x, int y, int number) {
            this.x = x;
            this.y = y;
            this.number = number;
        }
    }

    private void drawClick(Canvas canvas, int x, int y, int number) {
        paint.setColor(Color.WHITE);
        // A white 10 dp disc under an 8.5 dp green one leaves a 1.5 dp white ring around the
        // number.
        canvas.drawCircle(x, y, dp * 10, paint);
        paint.setColor(Color.parseColor("#54ba3d"));
        canvas.drawCircle(x, y, dp * 8.5f, paint);
        paint.setColor(Color.WHITE);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Moving the baseline by half of ascent plus descent centres the digit on y.
        float textY = y - (fontMetrics.ascent + fontMetrics.descent) / 2;
        canvas.drawText(String.valueOf(number), x, textY, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Click click : clicks) {
            drawClick(canvas, click.x, click.y, click.number);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (clicks.size() >= 4) return true;
            System.out.println(event.getX() + "," + (int) event.getY());
            addClick((int) event.getX(), (int) event.getY(), nextNumber++);
            // The listener is called once per round, on the fourth tap. Without a listener the
            // taps are still kept and drawn.
            if (clicks.size() == 4 && listener != null) {
                List<Pair<Integer, Integer>> result = new ArrayList<>();
                for (Click click : clicks) {
                    // Scales view pixels by the view size. In a 1088 by 612 view, the tap (500,
                    // 300) becomes (250, 150).
                    int x = click.x * 544 / getWidth();
                    int y = click.y * 306 / getHeight();
                    result.add(Pair.create(x, y));
                }
                listener.onResult(result);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Routing the release through performClick keeps click handling and accessibility
            // working under this custom touch handling.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
         return super.performClick();
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public ClickVerifyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextSize(sp * 14);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void addClick(int x, int y, int number) {
        clicks.add(new Click(x, y, number));
        invalidate();
    }

    public void reset() {
        clicks.clear();
        nextNumber = 1;
        invalidate();
    }

    public interface ResultListener {
        /**
         * 返回验证结果
         * @param clicks 坐标列表
         */
        void onResult(List<Pair<Integer, Integer>> clicks);
    }
}
