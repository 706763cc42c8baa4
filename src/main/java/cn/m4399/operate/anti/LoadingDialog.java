/*
 * Shows a progress dialog for an AuthInfo, using its message, its dim amount and an optional
 * duration. When durationSeconds is non-zero, a TimeMachine ticks from construction and calls the
 * callback once its elapsed time reaches the task threshold. dismiss waits 800 ms, then stops that
 * timer and closes the window. If a touch listener is set, it sees each ACTION_DOWN before normal
 * touch handling.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.AuthInfo;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.ProgressBarHelper;

class LoadingDialog extends ProgressDialog {

    private TimeMachine timer;
    private final AuthInfo config;
    private ImageView spinner;
    private TouchListener touchListener;
    private TimeMachine.AbsoluteConditionTask timerTask;

    LoadingDialog(Activity context, AuthInfo config, Callback<Void> callback) {
        super(context, config.messageRes);
        this.config = config;
        this.startCountdown(callback);
    }

    private void releaseTimer() {
        // Does nothing once both references are cleared, so the tick handler and dismiss may each
        // call it.
        if (null == this.timer || null == this.timerTask) {
            return;
        }

        this.timer.stop();
        this.timer.removeTickListener(this.timerTask);
        this.timer = null;
        this.timerTask = null;
    }

    @Override
    public void dismiss() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseTimer();
                LoadingDialog.super.dismiss();
            }
        }, 800L);
    }

    @Override
    protected void initEvents() {
        this.spinner = (ImageView) findViewById(R.id.m4399_id_iv_cpb);

        // Dims the area behind the dialog by the configured amount.
        setDimAmount(this.config.dimAmount);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && null != this.touchListener) {
            this.touchListener.onTouch(event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean b) {
        super.onWindowFocusChanged(b);
        // Restarts the spinner on every focus change, whether focus is gained or lost.
        ProgressBarHelper.start(this.spinner,
                ResourceUtils.getColorById(R.color.m4399_color_progress), 0);
    }

    private void setDimAmount(float dim) {
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dim;
        window.setAttributes(params);
    }

    public LoadingDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;

        return this;
    }

    private void startCountdown(final Callback<Void> callback) {
        // A zero duration means no auto-completion, so the callback passed to the constructor is
        // never called from here.
        if (null != this.timer || 0 == this.config.durationSeconds) {
            return;
        }

        this.timer = new TimeMachine(1L);
        timerTask = new TimeMachine.AbsoluteConditionTask(this.config.durationSeconds) {
            @Override
            public void onTick(boolean cancelled, long remain, long elapsed, long duration) {
                // Releasing first stops and detaches the task before the callback runs.
                if (elapsed >= threshold) {
                    releaseTimer();
                    callback.onResult(AlResult.OK);
                }
            }
        };
        timer.addTickListener(timerTask);
        timer.start();
    }
}
