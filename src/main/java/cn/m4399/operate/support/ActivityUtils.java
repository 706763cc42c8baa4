/*
 * Static helpers that start activities and show short toasts through the application context held
 * by Sdk. The toast helpers do nothing while that context is null. startActivity uses the context
 * directly, with no null check.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class ActivityUtils {

    /**
     * Returns false if starting the activity throws. The transition is applied only after a
     * successful start, using the start animations of the SDK options.
     */
    public static boolean startActivityWithTransition(Activity activity, Intent activityIntent) {
        try {
            activity.startActivity(activityIntent);
            Sdk.Options options = Sdk.getOptions();
            if (null != options) {
                activity.overridePendingTransition(options.startEnterAnim, options.startExitAnim);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starting from the application context rather than an Activity requires
     * FLAG_ACTIVITY_NEW_TASK on Android, so the flag is added to the caller's intent, which is
     * changed in place.
     */
    public static void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Sdk.getAppContext().startActivity(intent);
    }

    /**
     * A null or empty message shows nothing, for example "". The resource variant below has no
     * such check.
     */
    public static void showToast(CharSequence message) {
        if (Sdk.getAppContext() != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(Sdk.getAppContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToastResource(int resId) {
        if (Sdk.getAppContext() != null) {
            Toast.makeText(Sdk.getAppContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }
}
