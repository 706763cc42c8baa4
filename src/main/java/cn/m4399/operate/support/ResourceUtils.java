/*
 * Each helper fetches Resources again on every call and returns the value directly, so nothing is
 * cached. A missing id throws Resources.NotFoundException to the caller.
 */
package cn.m4399.operate.support;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Reads the SDK resources through the application context held by {@link Sdk}.
 */
public class ResourceUtils {

    public static Resources getResources() {
        return Sdk.getAppContext().getResources();
    }

    public static String getStringById(int id) {
        return getResources().getString(id);
    }

    public static String formatStringById(int id, Object... args) {
        return getResources().getString(id, args);
    }

    @SuppressWarnings("deprecation")
    public static int getColorById(int id) {
        return getResources().getColor(id);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawableById(int id) {
        return getResources().getDrawable(id);
    }

    public static int getDimenPixelOffset(int id) {
        return getResources().getDimensionPixelOffset(id);
    }

    /**
     * Rounds to the nearest pixel.
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values: at density
        // 2.75, 10 dp gives 27.5 + 0.5 = 28 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        // Display metrics follow the current configuration, so width and height swap when the
        // orientation changes.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
