/*
 * Draws a filled bar whose width is the view's inner width divided by the page count. The bar is
 * placed by the pager's current page plus the scroll fraction. The view listens to the pager for
 * scrolls and selections, stores the position and redraws.
 */
package cn.m4399.operate.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.R;

/**
 * A line under the pager, one segment per page, with the current page's segment drawn.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;
    private float positionOffset;

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.m4399_ope_color_ff5b45));
    }

    public void setViewPager(ViewPager pager) {
        // Detaches from an earlier pager so that pager stops driving this view.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        // pager must not be null, since it is dereferenced here.
        viewPager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // Nothing is drawn when there is no pager, adapter or page, which also avoids dividing by
        // zero below.
        if (count == 0) {
            return;
        }
        float width = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        // For example, an inner width of 300 and 3 pages give 100-wide segments. Page 1 scrolled
        // halfway (offset 0.5) starts the bar at 150 and ends it at 250.
        float left = getPaddingLeft() + width * (currentPage + positionOffset);
        canvas.drawRect(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        currentPage = position;
        // offset is the fraction moved toward the next page, so the bar slides between segments
        // during a scroll.
        positionOffset = offset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        positionOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
