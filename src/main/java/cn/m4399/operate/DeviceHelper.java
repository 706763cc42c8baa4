/*
 * Puts activity and dialog windows into immersive full screen, and reads display facts through the
 * application context. Both adapt methods share adaptWindow. It hides the status bar, lets content
 * reach into a display cutout on API 28 and above, and hides the system bars with sticky immersive
 * flags.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.support.Sdk;

/**
 * Screen facts and full-screen (immersive, notch) window setup for SDK pages and dialogs.
 */
public class DeviceHelper {
    /**
     * The layout flags lay content out as if the bars were gone, and the hide flags remove them.
     * The sticky mode lets a swipe show the bars briefly before they hide again.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static void adaptWindow(Window window) {
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Cutout mode exists only from API 28, so older devices get the full-screen flags alone.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    public static void adaptFullScreen(Activity activity) {
        if (activity != null) {
            adaptWindow(activity.getWindow());
        }
    }

    public static void adaptDialogFullScreen(Dialog dialog) {
        adaptWindow(dialog.getWindow());
    }

    /**
     * The display rotation, Surface.ROTATION_0 (0) to ROTATION_270.
     */
    public static int getRotation() {
        WindowManager wm = (WindowManager) Sdk.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    public static int statusBarHeight() {
        Resources res = Sdk.getAppContext().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // Zero when the platform has no status_bar_height dimension.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
