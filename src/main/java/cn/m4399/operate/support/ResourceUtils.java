package cn.m4399.operate.support;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Reads the SDK resources through the application context held by {@link Sdk}.
 */
public class ResourceUtils {

    public static Resources getResources2() {
        return Sdk.getAppContext().getResources();
    }

    public static String getStringById(int id) {
        return getResources2().getString(id);
    }

    public static String formatStringById(int id, Object... args) {
        return getResources2().getString(id, args);
    }

    @SuppressWarnings("deprecation")
    public static int getColorById(int id) {
        return getResources2().getColor(id);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawableById(int id) {
        return getResources2().getDrawable(id);
    }

    public static int getDimenPixelOffset(int id) {
        return getResources2().getDimensionPixelOffset(id);
    }

    /**
     * Rounds to the nearest pixel.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * getResources2().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        DisplayMetrics dm = getResources2().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = getResources2().getDisplayMetrics();
        return dm.heightPixels;
    }
}
