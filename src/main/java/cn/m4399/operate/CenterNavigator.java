/*
 * Keeps only a static flag shared by all activities: prepare sets it, and proceed logs its value
 * with the activity and clears it.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.Logger;

/**
 * Post-login popup chain: notice, VIP notice, VIP coupons, new coupon. prepare() marks its start
 * and proceed() its end, when the last popup is gone.
 */
public class CenterNavigator {
    private static boolean running;

    public static void prepare() {
        running = true;
    }

    public static void proceed(Activity activity) {
        Logger.logDebug("Post-login popups done (running: %s) on %s", running, activity);
        running = false;
    }
}
