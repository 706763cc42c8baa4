/*
 * Attaches each extra button's click listener to the view with that button's id inside a
 * container.
 */
package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;

/**
 * Binds the extra buttons of {@link ExtraLoginBuilder} to their views in the auth page's extend
 * container.
 */
public class ExtendViewBinder {

    /**
     * Returns whether any button's view was found in the container.
     */
    public static boolean bindButtons(ViewGroup container, ExtraLoginBuilder.ExtraButton[] buttons) {
        boolean bound = false;
        if (container == null || buttons == null) {
            return false;
        }
        for (ExtraLoginBuilder.ExtraButton button : buttons) {
            // Null entries, and ids not found in the container, are skipped. If two entries share
            // an id, the later listener wins.
            View view = button == null ? null : container.findViewById(button.viewId);
            if (view != null) {
                view.setOnClickListener(button.listener);
                bound = true;
            }
        }
        return bound;
    }
}
