/*
 * Draws the close area for a floating ball as a separate window view along the bottom of the
 * screen. show adds the view to the WindowManager and hide removes it; attached records which of
 * the two happened last. onSizeChanged stores new screen dimensions and moves the view if it is
 * shown. While the ball is dragged, updateHover tests ball coordinates against the panel's
 * rectangle and toggles hovered. onDraw reads hovered to choose between the normal and active
 * text, icon and color.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.support.ResourceUtils;

/**
 * The close area of the floating ball, displayed at the bottom of the window.
 * While dragging the ball, it highlights when the ball hovers over it.
 */
@SuppressLint("ViewConstructor")
class MenuPanel extends View implements OrientationWatcher.FloatHost {
    /**
     * Created once; updatePosition rewrites only x and y before adding or updating the view.
     */
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private final Context context;
    private final Style style;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF bounds = new RectF();

    /**
     * Set before addView is attempted, so it stays true even if adding the view throws.
     */
    private boolean attached;
    private boolean hovered;
    /**
     * Initialized from WindowHelper and replaced in onSizeChanged; onMeasure uses the width, and
     * updateHover and updatePosition use both.
     */
    private int screenWidth;
    private int screenHeight;

    MenuPanel(Context context) {
        super(context);
        this.context = context;
        style = new Style();
        initStyle();
        layoutParams = WindowHelper.createLayoutParams(context);
        // The panel is only an indicator; this flag lets touches pass to whatever lies beneath it.
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> displaySize = WindowHelper.getScreenSize(context);
        screenWidth = displaySize.first;
        screenHeight = displaySize.second;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.size.textSize);
    }

    private void initStyle() {
        // Pixels per dp and per sp. At a density of 3 this gives ballSize 150, trackLength 900,
        // trackMargin 30 and bottomMargin 90 px; textSize follows the sp scale, so it also tracks
        // the user's font size.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics());
        float densityScaled = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                context.getResources().getDisplayMetrics());

        style.background.textColor = Color.WHITE;
        style.background.color = Color.parseColor("#ff9515");

        style.size.ballSize = (int) (density * 50);
        style.size.trackLength = (int) (density * 300);
        style.size.trackMargin = (int) (density * 10);
        style.size.textSize = (int) (densityScaled * 13);
        style.size.bottomMargin = (int) (density * 30);

        style.label.text = ResourceUtils.getStringById(R.string.m4399_ope_fab_close_area_content);
        style.label.activeText = ResourceUtils.getStringById(R.string.m4399_ope_fab_close_area_content_in);
        style.label.icon = ResourceUtils.getDrawableById(R.drawable.m4399_ope_ball_rubbish);
        style.label.activeIcon = ResourceUtils.getDrawableById(R.drawable.m4399_ope_ball_rubbish_in);
    }

    /**
     * Show menu panel at the bottom of the screen.
     */
    void show() {
        // A non-forced update, so calling show while the panel is already attached does nothing.
        updatePosition(false);
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        screenWidth = newWidth;
        screenHeight = newHeight;

        // When the panel is not shown, the size is only recorded for the next show.
        if (attached) {
            updatePosition(true);
        }
    }

    boolean isHovering() {
        return hovered;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Background is a black rectangle at alpha 80 of 255, trackLength wide, centered
        // horizontally, as tall as the view, with corners rounded by half of ballSize.
        paint.setColor(Color.BLACK);
        paint.setAlpha(80);
        float menuRadius = style.size.ballSize >> 1;
        float menuWidth = style.size.trackLength;
        bounds.set((getWidth() - menuWidth) / 2, 0f,
                (getWidth() + menuWidth) / 2, getHeight());
        canvas.drawRoundRect(bounds, menuRadius, menuRadius, paint);

        // text and icon for menu
        paint.setAlpha(255);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Baseline that centers the text vertically: with height 150, ascent -30 and descent 8 it
        // is 75 - (-22 / 2) = 86.
        int centerY = (int) ((getHeight() / 2) - (fontMetrics.descent + fontMetrics.ascent) / 2);

        Drawable icon;
        String hint;
        int color;
        // The icon is a square as large as the text size, centered vertically.
        int iconSize = style.size.textSize;
        int halfIconSize = iconSize / 2;
        int iconLeft;
        int iconTop = (getHeight() / 2) - halfIconSize;
        int iconBottom = (getHeight() / 2) + halfIconSize;

        if (hovered) {
            icon = style.label.activeIcon;
            hint = style.label.activeText;
            color = style.background.color;
        } else {
            icon = style.label.icon;
            hint = style.label.text;
            color = style.background.textColor;
        }

        paint.setColor(color);
        // The text center sits half an icon right of the view center so icon and text together
        // stay roughly centered. Example: width 1080, iconSize 39 and text width 200 put the text
        // center at 559 and the icon at 401 to 440, left of the text.
        canvas.drawText(hint, (iconSize + getWidth()) >> 1, centerY, paint);
        int iconCenterX = getWidth() / 2;
        iconLeft = (iconCenterX - (int) (paint.measureText(hint)) / 2) - iconSize;
        icon.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconBottom);
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is always the full screen width and height is ballSize; the incoming width mode is
        // reused for both specs.
        int oldMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = screenWidth;
        int height = style.size.ballSize;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, oldMode),
                MeasureSpec.makeMeasureSpec(height, oldMode));
    }

    /**
     * Change hover state according the coordinate of the ball.
     *
     * @param ballX X coordinate of the ball.
     * @param ballY Y coordinate of the ball.
     */
    void updateHover(int ballX, int ballY) {
        // Both ball coordinates are shifted by the bottomMargin value (90 px at density 3) before
        // the test.
        int ballSize = style.size.bottomMargin;
        ballX += ballSize;
        ballY += ballSize;
        // Hits are strict inequalities against a band trackLength wide and centered horizontally,
        // ending trackMargin above the screen bottom and as tall as the view.
        boolean inHori = ballX > (screenWidth - style.size.trackLength) / 2
                && ballX < (screenWidth + style.size.trackLength) / 2;
        boolean inVert = ballY > (screenHeight - getHeight()) - style.size.trackMargin
                && ballY < screenHeight - style.size.trackMargin;
        boolean inRect = inHori && inVert;

        // Redraws only when the state flips, not on every move event.
        if (inRect != hovered) {
            hovered = inRect;
            invalidate();
        }
    }

    void hide() {
        // attached is cleared before removal, so a failing removal is printed and the panel still
        // counts as hidden.
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Update the coordinate of this panel on the screen.
     *
     * @param force force update
     */
    private void updatePosition(boolean force) {
        // Already shown: only move it when forced.
        if (attached && !force) {
            return;
        }

        layoutParams.x = 0;
        // y is the screen height minus ballSize and trackMargin, for example 2340 - 150 - 30 =
        // 2160 at density 3.
        layoutParams.y = screenHeight - style.size.ballSize - style.size.trackMargin;

        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Groups the values filled by initStyle; all sizes are in pixels.
     */
    private static class Style {
        final Size size = new Size();
        final Background background = new Background();
        final Label label = new Label();

        class Label {
            String text;
            String activeText;
            Drawable icon;
            Drawable activeIcon;
        }

        class Background {
            int textColor;
            int color;
        }

        class Size {
            int ballSize;
            int trackLength;
            int trackMargin;
            int textSize;
            int bottomMargin;
        }
    }
}
