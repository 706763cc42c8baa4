/*
 * Handles a label click inside the bubble by passing the manager's bubble, read at click time, and
 * the clicked label's data to LabelClickHandler, with a BubbleDismissCallback attached.
 */
package cn.m4399.operate.anti;

import android.app.Activity;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class BubbleCallback implements Callback<String> {
    final Activity activity;
    final BubbleInfo bubble;
    final AgaPopupManager manager;

    BubbleCallback(AgaPopupManager manager, Activity activity, BubbleInfo bubble) {
        this.manager = manager;
        this.activity = activity;
        this.bubble = bubble;
    }

    @Override
    public void onResult(AlResult<String> result) {
        LabelClickHandler.handle(activity, manager.bubble, result.data(), new BubbleDismissCallback(this));
    }
}
