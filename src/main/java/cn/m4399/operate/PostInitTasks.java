package cn.m4399.operate;

import android.app.Activity;

/**
 * Jobs on the game's activity once the game may run: the notch layout the game asked for.
 */
class PostInitTasks {

    void run(Activity activity) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config != null && config.compatNotch()) {
            DeviceHelper.setup(activity);
        }
    }
}
