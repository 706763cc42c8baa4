/*
 * Runs on the game's activity after init. It adapts full screen for a notch only when a config
 * exists and asks for it, then builds a FloatController for the activity and calls onHide on it.
 */
package cn.m4399.operate;

import android.app.Activity;

/**
 * Jobs on the game's activity once the game may run: the notch layout the game asked for and the
 * float ball.
 */
class PostInitTasks {

    void run(Activity activity) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config != null && config.compatNotch()) {
            DeviceHelper.adaptFullScreen(activity);
        }
        // The pay-status float ball, shown on the game's activity.
        new FloatController(new FloatConfig.FloatParams(activity, 0, 0)).onHide();
    }
}
