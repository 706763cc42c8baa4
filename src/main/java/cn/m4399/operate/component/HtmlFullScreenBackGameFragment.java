/*
 * Web page fragment that stays full screen and closes its activity when a broadcast matching
 * DialogHelper's close filter arrives. The receiver is registered on the activity in initViews and
 * unregistered in onDestroy; full-screen adaptation is reapplied after view creation and on each
 * orientation change.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.DeviceHelper;
import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.support.app.HtmlFragment;

public class HtmlFullScreenBackGameFragment extends HtmlFragment {
    private BroadcastReceiver gameReceiver;
    @Override
    public void setScreenOrientation(int screenOrientation) {
        super.setScreenOrientation(screenOrientation);
        DeviceHelper.adaptFullScreen(getActivity());
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (null != getActivity()) {
            registerGameReceiver(getActivity());
        }
    }

    //注册游戏广播
    private void registerGameReceiver(Activity activity) {
        gameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception from closing is printed and swallowed inside the receiver.
                try {
                    closeActivity();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(gameReceiver, DialogHelper.createCloseFilter());
    }

    @Override
    public void onDestroy() {
        // Unregisters only while still attached to an activity; clearing the field keeps a second
        // call from unregistering twice.
        if (null != getActivity() && null != gameReceiver) {
            getActivity().unregisterReceiver(gameReceiver);
            gameReceiver=null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DeviceHelper.adaptFullScreen(getActivity());
    }
}
