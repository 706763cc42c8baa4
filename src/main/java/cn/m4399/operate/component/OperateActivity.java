/*
 * Built on AbsActivity with one check: isValidState negates isFinishing, so it turns false as soon
 * as finish is requested.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The SDK's host activity for its full-page screens.
 */
public class OperateActivity extends AbsActivity {

    /**
     * False once the activity is finishing, so no new work should start on it.
     */
    public boolean isValidState() {
        return !isFinishing();
    }
}
