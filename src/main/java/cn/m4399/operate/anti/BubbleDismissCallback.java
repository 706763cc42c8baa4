/*
 * Ignores its result and opens the bubble's content page through AgaPopupManager.openActionPage,
 * using the activity and bubble held by the wrapped BubbleCallback.
 */
package cn.m4399.operate.anti;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class BubbleDismissCallback implements Callback<Void> {
    final BubbleCallback callback;

    BubbleDismissCallback(BubbleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        callback.manager.openActionPage(callback.activity, callback.bubble.content);
    }
}
