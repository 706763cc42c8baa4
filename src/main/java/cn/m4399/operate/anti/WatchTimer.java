/*
 * Every five seconds, tells the controller through setLoading whether counting should pause; it
 * passes true when the SDK does not allow the time machine. cancel drops the repeating post.
 */
package cn.m4399.operate.anti;

import cn.m4399.operate.provider.SdkProvider;

class WatchTimer {
    private static final int STEP_SECONDS = 5;
    private final AgaCallback controller;
    private final MainThreadScheduler scheduler = new MainThreadScheduler();
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            controller.setLoading(!SdkProvider.getInstance().isTimeMachineAllowed());
        }
    };

    WatchTimer(AgaCallback callback) {
        this.controller = callback;
    }

    void scheduleRefresh() {
        this.scheduler.postRepeating(this.refreshTask, 5000L);
    }

    void cancel() {
        this.scheduler.cancelAll();
    }
}
