/*
 * Gives every Application.ActivityLifecycleCallbacks method an empty body. A subclass registered
 * with the Application then overrides only the callbacks it needs and inherits no-ops for the
 * rest.
 */
package cn.m4399.operate.support.component;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks with empty bodies; override what is needed.
 */
public class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // empty
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // empty
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // empty
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // empty
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // empty
    }

    /**
     * Nothing is written to outState, so the activity's saved state is left as it was.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // empty
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // empty
    }
}
