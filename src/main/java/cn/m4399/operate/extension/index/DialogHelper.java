/*
 * Sizes and pads the user center dialog container, and scopes a close broadcast to the current
 * game key so that senders and receivers share one action string. applyPadding works out two
 * padding values from the screen size on its first call and keeps them in static fields, so later
 * dialogs reuse them without measuring again. isLandscape reads the orientation from the
 * OperateCenter config and picks which of the two paddings applies. sendCloseBroadcast and
 * createCloseFilter both use CLOSE_ACTION, so any receiver registered with the filter hears every
 * close request.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Helpers for the user center dialogs: dialog padding and the close broadcast.
 */
public class DialogHelper {

    /**
     * Built once when the class is first loaded, so OperateCenter must already hold a config at
     * that point. Adding the game key means two games using this code on one device do not receive
     * each other's close broadcasts.
     */
    private static final String CLOSE_ACTION =
            "close.user.center.html.dialog" + OperateCenter.getInstance().getConfig().getGameKey();
    /**
     * Cached in pixels together with topPadding; both stay until the process ends and are not
     * recomputed when the screen rotates.
     */
    private static int sidePadding;
    private static int topPadding;

    /**
     * Translate dp into pixels.
     *
     * @param dp value in dp
     * @return in pixels.
     */
    public static int toPx(int dp) {
        // applyDimension returns a float and the cast truncates it, e.g. 10 dp at density 2.75
        // gives 27.5 and then 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ResourceUtils.getResources().getDisplayMetrics());
    }

    public static boolean isLandscape() {
        final OperateCenter center = OperateCenter.getInstance();
        if (center == null) {
            return false;
        }

        final OperateConfig operateConfig = center.getConfig();
        if (operateConfig == null) {
            return false;
        }

        int orientation = operateConfig.getOrientation();
        // Returns false when OperateCenter or its config is missing; otherwise true only for
        // orientation values 1 and 7.
        return orientation == 1 || orientation == 7;
    }

    /**
     * Sets up the dialog container and, unless {@code fullStatusBar}, pads the dialog
     * away from the screen edge.
     *
     * @param activity The activity showing the dialog
     * @param dialog   The dialog's root view
     */
    public static void applyPadding(Activity activity, View dialog, boolean fullStatusBar) {
        // The dialog layout must contain a CornerLinearLayout with this id, or the cast or the
        // calls below fail.
        CornerLinearLayout container =
                (CornerLinearLayout) dialog.findViewById(R.id.m4399_ope_id_ll_container);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Avoid click the dialog to dismiss it.
            }
        });
        container.setRounded(fullStatusBar);

        // With fullStatusBar, or once the activity has gone, only the click listener and rounding
        // are applied and no padding is set.
        if (fullStatusBar || !AppChecker.isActivityAlive(activity)) {
            return;
        }

        final boolean isLandscape = isLandscape();

        // topPadding stays 0 until the first padded dialog, so this measures once; if the computed
        // value is itself 0 it measures again on the next call.
        if (DialogHelper.topPadding == 0) {
            int rw = ResourceUtils.getScreenWidth();
            int rh = ResourceUtils.getScreenHeight();

            int stw = isLandscape ? Math.min(rw, rh) : Math.max(rw, rh); // screen size
            int sth = isLandscape ? Math.max(rw, rh) : Math.min(rw, rh);

            // Integer math, e.g. a 1080 x 1920 screen with isLandscape true gives stw 1080 and sth
            // 1920, so sidePadding = 7560 / 16 = 472 and topPadding = 5760 / 16 = 360.
            DialogHelper.sidePadding = stw * 7 / 16;
            DialogHelper.topPadding = sth * 3 / 16;
        }

        // Only one edge is padded: the top by topPadding when isLandscape is true, otherwise the
        // left by sidePadding.
        dialog.setPadding(isLandscape ? 0 : DialogHelper.sidePadding,
                isLandscape ? DialogHelper.topPadding : 0, 0, 0);
    }

    public static void sendCloseBroadcast(Activity activity) {
        Intent intent = new Intent(CLOSE_ACTION);
        activity.sendBroadcast(intent);
    }

    /**
     * Filter matching the close broadcast.
     */
    public static IntentFilter createCloseFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACTION);
        return filter;
    }
}
