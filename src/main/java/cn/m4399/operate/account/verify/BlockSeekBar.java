/*
 * Draws a horizontal track with a round thumb that the user drags, and reports the thumb position
 * to a SeekListener in the caller's units. progress holds the thumb position in bar pixels. setMax
 * sets scale so that progress times scale gives the caller's units, and setProgress divides by it.
 * A drag only starts on the thumb, and lifting the finger calls onTouchEnd. animateTo slides the
 * thumb while drawing it in the failure look, and setProgressInstant cancels that slide and jumps.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.R;

/**
 * 验证码拖动条。和验证码显示容器联动。
 */
public class BlockSeekBar extends View {

    public interface SeekListener {
        /**
         * 滑块进度发生变化，调用此方法。
         *
         * @param progress {@code progress} 滑块当前进度
         */
        void onProgressChanged(int progress);

        /**
         * 触摸动作，按下滑块开始调用此方法
         */
        void onTouchStart();

        /**
         * 触摸动作，松开滑块之后调用此方法
         */
        void onTouchEnd();
    }

    /**
     * The state picks the thumb bitmap and the left-end colour in onDraw. Touch sets PRESSED and
     * later IDLE, and the animator holds FAILED while a slide runs.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PRESSED = 1;
    private static final int STATE_FAILED = 2;

    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Bitmap bitmapNormal;
    private final Bitmap bitmapPressed;
    private final Bitmap bitmapFail;
    private final Bitmap shadowBitmap;
    private final int inset;
    private final int colorNormal;
    private final int colorFail;
    private final int colorTrack;
    private final int colorText;
    private final int thumbRadius;
    private final int endInset;
    private final String tipText;
    private final int trackHeight;
    /**
     * Moves progress during animateTo. The constructor's listeners set FAILED while it runs and
     * IDLE when it ends.
     */
    private final ValueAnimator animator = ValueAnimator.ofInt();

    private int trackWidth;
    private int progress = 0;
    private SeekListener listener;
    private boolean touchable = true;
    private int state = STATE_IDLE;
    private float scale = 1.0f;
    private boolean dragging = false;

    public BlockSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int v = getHeight() / 2;
        canvas.save();
        canvas.translate(inset, 0);

        /* Draw left end */
        if (state == STATE_FAILED) {
            paint.setColor(colorFail);
        } else {
            paint.setColor(colorNormal);
        }
        // The lines use a stroke width of 2*thumbRadius, so together with the end circles of
        // radius thumbRadius they form a bar with round ends. The part left of the thumb takes the
        // state colour.
        canvas.drawCircle(endInset, v, thumbRadius, paint);

        // Color line
        canvas.drawLine(endInset, v, endInset + progress, v, paint);

        // Grey line
        paint.setColor(colorTrack);
        canvas.drawLine(endInset + progress, v, trackWidth - endInset, v, paint);
        canvas.drawCircle(trackWidth - endInset, v, thumbRadius, paint);

        // Text
        paint.setColor(colorText);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float top = fontMetrics.top;
        float bottom = fontMetrics.bottom;
        // Centres the text vertically: the baseline sits half of (top + bottom) away from the
        // view's middle. With top -30 and bottom 8 in a 100 px tall view, the baseline is 50 + 15
        // - 4 = 61.
        int baseLineY = (int) (getHeight() / 2 - top / 2 - bottom / 2);
        canvas.drawText(tipText, trackWidth >> 1, baseLineY, paint);

        // Draw circle bitmap
        Bitmap thumbBitmap = bitmapNormal;
        if (state == STATE_PRESSED) {
            thumbBitmap = bitmapPressed;
        } else if (state == STATE_FAILED) {
            thumbBitmap = bitmapFail;
        }
        // The thumb's left edge is at progress and its top at v - endInset, so its centre lands at
        // endInset + progress, where the coloured line ends. The blurred alpha shadow is drawn
        // first so it sits underneath.
        canvas.drawBitmap(shadowBitmap, progress, v - endInset, shadowPaint);
        canvas.drawBitmap(thumbBitmap, progress, v - endInset, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) return false;

        int x = (int) event.getX();
        int y = (int) event.getY();
        int width = getWidth();
        int height = getHeight();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press only starts a drag inside the thumb's square: x between progress + inset
                // and progress + 2*endInset + inset, and y within endInset of the vertical centre.
                // A press elsewhere leaves dragging false, so later moves are ignored.
                if (x > progress + inset && x < progress + 2 * endInset + inset &&
                        y > (height / 2 - endInset) && y < (height / 2 + endInset)) {
                    dragging = true;
                    state = STATE_PRESSED;
                    if (listener != null) listener.onTouchStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Positions outside the track are ignored rather than clamped, so the thumb
                    // stays at its last valid spot. x = endInset + inset gives progress 0.
                    if (x >= endInset + inset && x <= (width - endInset - inset)) {
                        progress = x - endInset - inset;
                        if (listener != null) listener.onProgressChanged((int) (progress * scale));
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // onTouchEnd fires only for a drag that began on the thumb, while state returns to
                // IDLE on every release.
                if (dragging && listener != null) listener.onTouchEnd();
                dragging = false;
                state = STATE_IDLE;
                performClick();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setListener(SeekListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        // Uses trackWidth after the constructor's 2*inset reduction, minus trackHeight, as the
        // bar's travel. A travel of 522 px with max 550 gives a scale of about 1.054, so progress
        // 200 reports 210.
        scale = max / (float) (trackWidth - trackHeight);
    }

    public void setProgress(int progress) {
        // Turns caller units back into bar pixels. Until setMax runs, scale is 1.
        this.progress = (int) (progress / scale);
        invalidate();
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public BlockSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        float unit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        inset = (int) (3 * unit);
        // 尺寸全靠计算
        TypedArray layout = context.obtainStyledAttributes(attrs
                , new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        // trackWidth starts as the declared width and is reduced by 2*inset further down, after
        // endInset has been derived from trackHeight.
        trackWidth = layout.getDimensionPixelSize(0, -1);
        trackHeight = layout.getDimensionPixelSize(1, -1);
        layout.recycle();

        colorNormal = Color.parseColor("#54ba3d");
        colorFail = Color.parseColor("#ff6868");
        colorTrack = Color.parseColor("#dddddd");
        colorText = Color.parseColor("#999999");
        thumbRadius = (int) (unit * 9);
        tipText = context.getString(R.string.m4399_ope_verify_seek_tip);

        Drawable stopDrawable = ContextCompat.getDrawable(context, R.drawable.m4399_ope_block_captcha_bar_stop);
        Drawable startDrawable = ContextCompat.getDrawable(context, R.drawable.m4399_ope_block_captcha_bar_start);
        Drawable failDrawable = ContextCompat.getDrawable(context, R.drawable.m4399_ope_block_captcha_bar_fail);

        // endInset is the thumb radius in pixels, and each thumb bitmap is 2*endInset square. With
        // trackHeight 120 and inset 9, endInset is 51 and the bitmap is 102 px.
        endInset = trackHeight / 2 - inset;
        int circleWidth = endInset * 2;
        bitmapNormal = drawableToBitmap(stopDrawable, circleWidth, circleWidth);

        // If the pressed or failed drawable is missing, the normal bitmap is used instead. The
        // shadow is always cut from the normal bitmap.
        bitmapPressed = startDrawable == null ? bitmapNormal : drawableToBitmap(startDrawable, circleWidth, circleWidth);
        bitmapFail = failDrawable == null ? bitmapNormal : drawableToBitmap(failDrawable, circleWidth, circleWidth);
        shadowBitmap = bitmapNormal.extractAlpha();

        trackWidth -= 2 * inset;
        paint.setStrokeWidth(thumbRadius * 2);
        paint.setTextSize((float) (thumbRadius * 1.5));
        paint.setTextAlign(Paint.Align.CENTER);
        shadowPaint.setMaskFilter(new BlurMaskFilter(inset, BlurMaskFilter.Blur.SOLID));
        shadowPaint.setColor(Color.BLACK);
        // The shadow's BlurMaskFilter needs software rendering on older Android versions, so the
        // whole view is drawn on a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // FAILED is written on every frame, so the failure thumb stays for the whole slide
                // even if a touch changes the state meanwhile.
                state = STATE_FAILED;
                progress = ((int) animation.getAnimatedValue());
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancel also ends the animation, so setProgressInstant and the cancel inside
                // animateTo pass through IDLE here.
                state = STATE_IDLE;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                state = STATE_FAILED;
            }
        });
        animator.setDuration(300);
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Slides progress from its current pixel value to end. end is used as a raw pixel value,
     * without the scale conversion that setProgress applies, and the listener is not called.
     */
    public void animateTo(int end) {
        animator.cancel();
        animator.setIntValues(progress, end);
        animator.start();
    }

    /**
     * Cancelling first stops a running slide from overwriting the new value on its next frame.
     */
    public void setProgressInstant(int progress) {
        animator.cancel();
        setProgress(progress);
    }
}
