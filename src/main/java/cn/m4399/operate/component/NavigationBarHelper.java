/*
 * Looks up the framework's navigation bar dimension by resource name, in the android package, and
 * converts it to pixels.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.content.res.Resources;

/**
 * Size of the system navigation bar.
 */
public class NavigationBarHelper {

    /**
     * @param landscape whether the height for landscape is wanted
     * @return the height in pixels, 0 when the system declares none
     */
    public static int getNavigationBarHeight(boolean landscape, Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier(landscape ? "navigation_bar_height_landscape" : "navigation_bar_height",
                "dimen", "android");
        // getIdentifier returns 0 when the resource is unknown, so such systems report a height of
        // 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
