/*
 * Base fragment that, once its view exists and the parent setup has run, asks DeviceHelper to
 * adapt the hosting activity for full-screen display.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.DeviceHelper;
import cn.m4399.operate.support.app.AbsFragment;

public abstract class AbsFullScreenFragment extends AbsFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DeviceHelper.adaptFullScreen(getActivity());
    }
}
