/*
 * Draws a square icon that switches between a normal drawable, a hidden drawable and a lock
 * drawable, with an optional red dot on its upper-left diagonal. A direction and a progress value
 * shift the canvas, and also rotate it for three of the directions, so the icon slides up to half
 * its size toward an edge. Sizes and drawables live in a ViewConfig that CheckViewBuilder fills
 * with density-scaled defaults and an optional style. The builder hands that config to a
 * DraggableFloatView. Every setter repaints only when its value actually changes.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.support.ResourceUtils;

@SuppressLint("ViewConstructor")
class CheckBoxView extends View {
    /**
     * One of the DIRECTION_ constants. Any other value is drawn like DIRECTION_DOWN, which is a
     * plain downward shift with no rotation.
     */
    int direction = DIRECTION_LEFT;

    static final int DIRECTION_LEFT = 1;
    static final int DIRECTION_RIGHT = 2;
    static final int DIRECTION_UP = 3;
    static final int DIRECTION_DOWN = 4;
    static final float MIN_PROGRESS = 0f;

    final ViewConfig config;
    private final Paint paint;

    private static final float SQRT_HALF = 0.70710677f;
    private int rotation;
    /**
     * At or below MIN_PROGRESS the icon is drawn in place. At 1 it is shifted by half its size.
     */
    private float progress;
    private boolean hidden;
    private boolean animating;
    private int alpha = 255;
    private boolean locked;
    private boolean showDot;

    CheckBoxView(Context ctx, ViewConfig config) {
        super(ctx);

        this.config = config;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(config.dimensions.textSize);
    }

    static CheckViewBuilder builder(Context ctx) {
        return new CheckViewBuilder(ctx);
    }

    /**
     * Set the draw alpha of the indicator.
     */
    void setDrawAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }

    public int getIconSize() {
        return config.dimensions.iconSize;
    }

    void setHidden(boolean hidden) {
        if (hidden != this.hidden) {
            this.hidden = hidden;
            invalidate();
        }
    }

    void setShowDot(boolean showDot) {
        if (this.showDot != showDot) {
            this.showDot = showDot;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int iconSize = config.dimensions.iconSize;
        final int halfIconSize = iconSize / 2;

        // Example with iconSize 60px: DIRECTION_LEFT at progress 0.5 rotates about (15, 30) and
        // moves the icon 15px left. At progress 1 it moves 30px, so half the icon lies outside the
        // view.
        if (progress > MIN_PROGRESS) {
            // First, rotate...
            if (direction == CheckBoxView.DIRECTION_UP) {

                canvas.rotate(rotation, halfIconSize, halfIconSize * (1 - progress));
                canvas.translate(0, -halfIconSize * progress);

            } else if (direction == CheckBoxView.DIRECTION_LEFT) {
                canvas.rotate(rotation, halfIconSize * (1 - progress), halfIconSize);
                canvas.translate(-halfIconSize * progress, 0);
            } else if (direction == CheckBoxView.DIRECTION_RIGHT) {
                canvas.rotate(rotation, halfIconSize * (1 + progress), halfIconSize);
                canvas.translate(halfIconSize * progress, 0);
            } else {
                canvas.translate(0, halfIconSize * progress);
            }
        }

        // Then draw the indicator
        final Drawable indicator;
        if (locked) {
            indicator = config.images.lockIcon;
        } else {
            // states[0] is the shown image and states[1] the hidden one, so the array must hold at
            // least two drawables.
            indicator = this.config.images.states[hidden ? 1 : 0];
        }

        indicator.setBounds(0, 0, iconSize, iconSize);
        indicator.setAlpha(alpha);
        indicator.draw(canvas);

        if (showDot) {
            int dotOffset = config.dimensions.dotRadius;
            paint.setColor(Color.RED);

            // Puts the dot's centre on the 45-degree diagonal toward the upper-left, dotRadius in
            // from the icon's edge. With half 30 and radius 4, cx = cy = 30 - 26 * 0.7071, about
            // 11.6.
            float cx = halfIconSize - (halfIconSize - dotOffset) * SQRT_HALF;
            float cy = cx;

            // While animating left or up, one coordinate moves linearly through the centre. For
            // left, cx = 30 + (-26 + 52 * progress) * 0.7071, which goes from about 11.6 at
            // progress 0 to about 48.4 at progress 1, the mirrored spot.
            if (animating && direction == DIRECTION_LEFT) {
                cx = halfIconSize + (dotOffset - halfIconSize + 2 * (halfIconSize - dotOffset) * progress) * SQRT_HALF;
            } else if (animating && direction == DIRECTION_UP) {
                cy = halfIconSize + (dotOffset - halfIconSize + 2 * (halfIconSize - dotOffset) * progress) * SQRT_HALF;
            }

            canvas.drawCircle(cx, cy, dotOffset, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int iconSize = config.dimensions.iconSize;
        // Ignores the parent's measure specs and always reports a square of iconSize.
        setMeasuredDimension(iconSize, iconSize);
    }

    public void setLocked(boolean locked) {
        if (this.locked != locked) {
            this.locked = locked;
            invalidate();
        }
    }

    void setTransition(final int direction, float progress) {
        // An unchanged progress returns at once, so a new direction passed with the same progress
        // is not stored.
        if (progress == this.progress) {
            return;
        }

        animating = false;
        this.progress = progress;
        if (direction != this.direction) {
            this.direction = direction;
        }

        // A negative progress is stored but does not trigger a repaint.
        if (progress >= 0) {
            invalidate();
        }
    }

    static class CheckViewBuilder {
        private final ViewConfig config;
        private final Context context;

        private void initDefaults() {
            final DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Both values are the pixel size of one unit, 1dp and 1sp, at the current display
            // density.
            final float pxHalf = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
            final float spHalf = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, dm);

            final ViewConfig.Dimensions dimensions = config.dimensions;
            // Defaults are truncated to whole pixels. At density 2.75 the icon is 165px and the
            // dot radius is 11px.
            dimensions.iconSize = (int) (pxHalf * 60);
            dimensions.textSize = (int) (spHalf * 9);
            dimensions.dotRadius = (int) (pxHalf * 4);
            dimensions.offsetY = 0;

            final Drawable[] states = {
                    ResourceUtils.getDrawableById(R.drawable.m4399_ope_pop_logo_one_normal),
                    ResourceUtils.getDrawableById(R.drawable.m4399_ope_pop_logo_one_hide),
            };

            final ViewConfig.ImageSet images = config.images;
            images.states = states;
            images.lockIcon = ResourceUtils.getDrawableById(R.drawable.m4399_ope_pop_logo_lock);
        }

        CheckViewBuilder setOffset(int offset) {
            config.dimensions.offsetY = offset;
            return this;
        }

        private CheckViewBuilder(Context context) {
            this.context = context;
            this.config = new ViewConfig();
            this.initDefaults();
        }

        /**
         * Every build passes this same config object, so views built by one builder share its
         * dimensions and images.
         */
        public DraggableFloatView build() {
            return new DraggableFloatView(context, config);
        }

        CheckViewBuilder setStyle(int style) {
            Drawable[] choices = new Drawable[2];
            // Styles 1 to 3 swap in another normal image. Style 2 reuses style 1's hidden image
            // and style 3 uses the default hidden image. Any other value keeps the current pair.
            if (style == 1) {
                choices[0] = ResourceUtils.getDrawableById(R.drawable.m4399_ope_pop_logo_two_normal);
                choices[1] = ResourceUtils.getDrawableById(R.drawable.m4399_ope_pop_logo_two_hide);
            } else if (style == 2) {
                choices[0] = ResourceUtils.getDrawableById(R.drawable.m4399_ope_pop_logo_three_normal);
                choices[1] = ResourceUtils.getDrawableById(R.drawable.m4399_ope_pop_logo_two_hide);
            } else if (style == 3) {
                choices[0] = ResourceUtils.getDrawableById(R.drawable.m4399_ope_pop_logo_four_normal);
                choices[1] = ResourceUtils.getDrawableById(R.drawable.m4399_ope_pop_logo_one_hide);
            } else {
                choices = config.images.states;
            }

            config.images.states = choices;
            return this;
        }
    }

    static class ViewConfig {
        final Dimensions dimensions = new Dimensions();
        final ImageSet images = new ImageSet();

        class Dimensions {
            int textSize;
            int iconSize;
            int dotRadius;
            int offsetY;
        }

        class ImageSet {
            Drawable[] states;
            Drawable lockIcon;
        }
    }
}
