/*
 * Receives the ACTION_DOWN events that the anti dialogs forward.
 */
package cn.m4399.operate.anti;

import android.view.MotionEvent;

interface TouchListener {
    void onTouch(MotionEvent event);
}
