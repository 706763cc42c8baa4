/*
 * Hosts the recharge fragments. Closing it, whether by finish or by destruction, cancels any
 * pending recharge in RechargeManager.
 */
package cn.m4399.operate.recharge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Recharge activity.
 */
public class RechargeActivity extends AbsActivity {
    private boolean finished;

    /**
     * finish and onDestroy both call this, and the flag limits cancelPending to one call per
     * activity instance.
     */
    private void notifyFinishedOnce() {
        if (!finished) {
            RechargeManager.getInstance().cancelPending();
            finished = true;
        }
    }

    @Override
    public void finish() {
        super.finish();

        notifyFinishedOnce();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is taken from the SDK config on each creation.
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        notifyFinishedOnce();
    }
}
