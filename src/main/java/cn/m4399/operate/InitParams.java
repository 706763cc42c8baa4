/*
 * Holds an enabled flag and an Android Context, set through chained setters that each return this
 * instance; until set they are false and null.
 */
package cn.m4399.operate;

import android.content.Context;

public final class InitParams {
    private boolean enabled;
    private Context context;

    public InitParams setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public InitParams setContext(Context context) {
        this.context = context;
        return this;
    }

    public Context getContext() {
        return context;
    }
}
