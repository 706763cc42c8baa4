/*
 * Shows a static image with a second bitmap drawn over it, shifted horizontally by offset, so that
 * a paired drag bar can slide that bitmap sideways. Its width and height come from the declared
 * layout_width and layout_height, not from measurement. setBlocks installs a new pair of bitmaps
 * and zeroes the offset. setOffset follows the drag, and animateBack uses the shared animator to
 * slide the offset back to zero before notifying a listener.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 验证码显示控件。随着拖动条可以横向移动。
 */
public class BlockContainer extends ImageView {

    public interface AnimationEndListener {
        /**
         * 当完整验证码图片左滑之后调用。
         */
        void onAnimationEnd();
    }

    /**
     * One animator serves every animateBack call. Its update listener is added once in the
     * constructor and writes offset, then redraws, on each frame.
     */
    private final ValueAnimator animator = ValueAnimator.ofInt();
    private final int blockWidth;
    private final int blockHeight;
    private BlockCaptchaData data;
    private int offset;
    private int baseline;

    public BlockContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Clamps the input to the range from baseline to blockWidth - blockWidth/12, then stores it
     * relative to baseline. With blockWidth 600 and baseline 50, input 30 stores 0, 300 stores
     * 250, and 700 clamps to 550 and stores 500.
     */
    public void setOffset(int offset) {
        if (offset < baseline) {
            offset = baseline;
        } else {
            final int max = blockWidth - blockWidth / 12;
            if (offset > max) {
                offset = max;
            }
        }
        this.offset = offset - baseline;
        invalidate();
    }

    public int getH() {
        return blockHeight;
    }

    public int getOffset() {
        return offset;
    }

    public int getW() {
        return blockWidth;
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(data.fullBitmap, offset, 0, null);
    }

    /**
     * The previous data's two bitmaps are recycled before the new data is taken, so they must not
     * be drawn anywhere else afterwards.
     */
    public void setBlocks(BlockCaptchaData data) {
        if (this.data != null) {
            this.data.fullBitmap.recycle();
            this.data.cropBitmap.recycle();
        }

        setImageBitmap(data.cropBitmap);
        this.data = data;
        this.offset = 0;
        invalidate();
    }

    public void setBaseline(int baseline) {
        this.baseline = baseline;
    }

    public BlockContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray layout = context.obtainStyledAttributes(attrs
                , new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        blockWidth = layout.getDimensionPixelSize(0, -1);
        blockHeight = layout.getDimensionPixelSize(1, -1);
        layout.recycle();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = ((int) animation.getAnimatedValue());
                invalidate();
            }
        });
        animator.setDuration(300);
    }

    public void animateBack(final AnimationEndListener listener) {
        // Listeners from an earlier call are removed before cancelling, so the cancel does not
        // fire the old callback; only the newest caller is told when the slide ends.
        animator.removeAllListeners();
        animator.cancel();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.onAnimationEnd();
            }
        });
        animator.setIntValues(offset, 0);
        animator.start();
    }
}
