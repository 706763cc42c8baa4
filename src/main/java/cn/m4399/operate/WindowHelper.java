/*
 * Two static helpers: layout params for adding a wrap-content view through the window manager, and
 * the current display size in pixels.
 */
package cn.m4399.operate;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Window parameters and the screen size for the views the SDK floats over the game.
 */
class WindowHelper {

    /**
     * A not focusable panel of the activity's window, placed by x/y from the top left.
     */
    static WindowManager.LayoutParams createLayoutParams(Context context) {
        // FLAG_NOT_FOCUSABLE leaves key input to the window behind. FLAG_LAYOUT_IN_SCREEN lays the
        // view out in full-screen coordinates. The translucent format keeps transparent areas
        // see-through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // With this gravity, params.x and params.y are offsets from the top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    static Pair<Integer, Integer> getScreenSize(Context context) {
        // Values follow the orientation at call time, so width and height swap after a rotation.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Pair<>(dm.widthPixels, dm.heightPixels);
    }
}
