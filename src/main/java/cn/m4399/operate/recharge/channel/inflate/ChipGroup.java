/*
 * Lays chips out left to right and wraps to a new row when the next chip would pass the right
 * padding; it also tracks which chip is selected. The last child is treated as a fixed trailing
 * button: new chips are inflated and inserted before it, and choosing it changes no highlight.
 * bindItems and addItem fill chips from ViewHolders, and the selection is read back from the
 * chosen chip's tag. Clicks pass the child index to the listener from setItemClickListener, which
 * must be set before any chip is clicked.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Sdk;

import java.util.List;

/**
 * The ViewGroup for flow layout
 */
public class ChipGroup extends ViewGroup {
    /**
     * Spacings are given in dp and converted to pixels once, in the constructor.
     */
    private static final int DEFAULT_HORIZONTAL_SPACING_DP = 12;
    private static final int DEFAULT_VERTICAL_SPACING_DP = 10;

    private final float horizontalSpacing;
    private final float verticalSpacing;
    /**
     * Two dp added below the last row in onMeasure.
     */
    private final float extraHeight;
    private OnChipClickListener itemClickListener;
    private ViewHolder selection;
    /**
     * Child cap that counts the trailing button, so at most maxCount - 1 chips fit.
     */
    private int maxCount;

    public ChipGroup(Context context) {
        this(context, null);
    }

    public ChipGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChipGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        horizontalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_HORIZONTAL_SPACING_DP, dm);
        verticalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_VERTICAL_SPACING_DP, dm);
        extraHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, dm);
    }

    /**
     * Walks the holders by index. Chips in front of the trailing button are rebound in place, and
     * a new chip is inflated before the button only while the child count is under maxCount.
     * Holders past that limit are skipped. For example, with maxCount 4 and only the button
     * present, three holders become chips at indexes 0 to 2 and a fourth is dropped.
     */
    public void bindItems(List<? extends ViewHolder> viewHolders, int defaultChosen, int maxCount) {
        this.maxCount = maxCount;
        for (int i = 0; i < viewHolders.size(); ++i) {
            View chip = getChildAt(i);
            int count = getChildCount();
            // Reuse an existing chip in front of the plus button.
            if (chip != null && i < count - 1) {
                viewHolders.get(i).bindTag(chip);
            } else if (chip == null) {
                // There is a plus button at the end of chip group, new chips go before it.
                if (count < maxCount) {
                    chip = inflateChildView();
                    viewHolders.get(i).bindTag(chip);
                }
            } else if (i == count - 1 && count < maxCount) {
                chip = inflateChildView();
                viewHolders.get(i).bindTag(chip);
            }
        }
        // defaultChosen is a child index; if it points at the trailing button, setSelected returns
        // without changing anything.
        setSelected(getChildAt(defaultChosen));
    }

    /**
     * When the group is full, the new holder is bound onto the chip just before the trailing
     * button. Otherwise a new chip is inflated before the button and click handlers are rebound so
     * it gets one too. Either way, that chip becomes the selected one.
     */
    public void addItem(ViewHolder coupon) {
        View last = null;
        if(getChildCount() == maxCount) {
            // When there is plus button in the last position.
            last = getChildAt(getChildCount() - 2);
            selection = coupon;
        } else {
            last = inflateChildView();
            bindItemClicks();
        }
        coupon.bindTag(last);
        setSelected(last);
    }

    public void setItemClickListener(OnChipClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        bindItemClicks();
    }

    /**
     * Inserts at getChildCount() - 1, just before the current last child, which keeps the trailing
     * button last. With no children the index is -1, which appends.
     */
    private View inflateChildView() {
        View view = Sdk.getLayoutInflater().inflate(R.layout.m4399_pay_channel_chip_item, this, false);
        super.addView(view, getChildCount() - 1);
        return view;
    }

    /**
     * Each handler captures its index when bound, so this must run again after children are added.
     * The listener is called before the highlight changes.
     */
    private void bindItemClicks() {
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            final View child = getChildAt(index);
            final int pos = index;
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onChipClick(ChipGroup.this, child, pos);
                    setSelected(child);
                }
            });
        }
    }

    /**
     * Scans from the end. If the chosen view is the trailing button, it returns before touching
     * any chip, so the previous highlight stays. Otherwise only the matching chip is highlighted,
     * and its tag becomes the selection.
     */
    private void setSelected(final View selected) {
        int count = getChildCount();
        int last = count - 1;

        for (int i = last; i > -1; i--) {
            View chip = getChildAt(i);

            if (selected == chip) {
                if (i == last) {
                    return;
                }
                chip.setSelected(true);
                selection = (ViewHolder) selected.getTag();
            } else {
                chip.setSelected(false);
            }
        }
    }

    public ViewHolder getSelection() {
        return selection;
    }

    /**
     * Uses the same wrap rule as onMeasure, and every row's bottom is rowIndex times the current
     * child's height plus spacing, so rows assume equal chip heights. With height 40 and spacing
     * 10, row 1 spans 0 to 40 and row 2 spans 50 to 90.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int lineWidth = r - l - getPaddingRight();
        int rowIndex = 1;
        int x = getPaddingLeft();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            x += w;

            if (x > lineWidth) {
                x = getPaddingLeft() + w;
                rowIndex += 1;
            }

            int childBottom = rowIndex * h + (rowIndex - 1) * (int) verticalSpacing;

            child.layout(x - w, childBottom - h, x, childBottom);
            // Spacing is added after each chip, so the wrap test for the next chip includes it.
            x += horizontalSpacing;
        }
    }

    /**
     * Children are measured unconstrained, so a chip wider than the row keeps its natural width.
     * The height follows the last child's row: three rows of 40 px chips with 10 px spacing give
     * 3*40 + 2*10 = 140, plus the extra height. With no children, only the extra height remains.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        int lineWidth = 0;
        int totalMeasureHeight = 0;
        int rowIndex = 1;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            lineWidth += w;
            if (lineWidth > availableWidth) {
                lineWidth = w;
                rowIndex += 1;
            }

            lineWidth += horizontalSpacing;
            totalMeasureHeight = rowIndex * h + (rowIndex - 1) * (int) verticalSpacing;
        }
        totalMeasureHeight += extraHeight;

        setMeasuredDimension(width, totalMeasureHeight);
    }

    public interface OnChipClickListener {
        // The position is the child index in the group.
        void onChipClick(ChipGroup parent, View view, int position);
    }
}
