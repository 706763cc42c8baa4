/*
 * Checks both the AbsActivity type and AppChecker's liveness test before calling finish, so a dead
 * or foreign activity is left as it is.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Closes the SDK's own page left on top after a logout; a game activity is never finished.
 */
class LoginExit {

    static void finishActivity(Activity activity) {
        if (activity instanceof AbsActivity && AppChecker.isActivityAlive(activity)) {
            activity.finish();
        }
    }
}
