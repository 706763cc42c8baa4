/*
 * A ScrollView whose height is capped at a pixel limit read from a dimension resource. Each
 * constructor loads the default limit, and onMeasure replaces the parent's height spec with an
 * AT_MOST spec of that limit.
 */
package cn.m4399.operate.account.notice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.R;

/**
 * 限制最大高度的ScrollView
 */
public class MaxHeightScrollView extends ScrollView {

    /**
     * Cap in pixels. Zero or less disables the cap, and the parent's spec is then used unchanged.
     */
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
        maxHeight = getResources().getDimensionPixelOffset(R.dimen.m4399_ope_notice_dialog_scroll_height);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxHeight = getResources().getDimensionPixelOffset(R.dimen.m4399_ope_notice_dialog_scroll_height);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxHeight = getResources().getDimensionPixelOffset(R.dimen.m4399_ope_notice_dialog_scroll_height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: with maxHeight 300 px, content 500 px tall measures to 300 and scrolls, while
        // content 120 px tall measures to 120. The parent's own height limit is ignored while the
        // cap is active.
        heightMeasureSpec = maxHeight > 0
                ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes a dimension resource id, not pixels, and takes effect at the next measure pass.
     */
    public void setMaxHeight(int maxHeightRes) {
        this.maxHeight = getResources().getDimensionPixelOffset(maxHeightRes);
    }
}
