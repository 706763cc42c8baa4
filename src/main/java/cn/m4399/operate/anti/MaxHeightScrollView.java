/*
 * A ScrollView that caps its measured height at a maximum in pixels, which defaults to the auth
 * dialog height dimension.
 */
package cn.m4399.operate.anti;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.R;

public class MaxHeightScrollView extends ScrollView {

    private int maxHeight = getResources().getDimensionPixelOffset(R.dimen.m4399_ope_aga_auth_dialog_height);

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (maxHeight > 0) {
            // A positive cap replaces the parent's height spec with AT_MOST the cap, so shorter
            // content still wraps; zero or less keeps the parent's spec.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    void setMaxHeight(int maxHeight) {
        // Takes a dimension resource id, not a pixel value, and resolves it to pixels.
        this.maxHeight = getResources().getDimensionPixelOffset(maxHeight);
    }

}
