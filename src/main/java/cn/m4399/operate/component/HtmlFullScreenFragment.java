/*
 * Web page fragment that applies full-screen adaptation after view creation and on orientation
 * change whenever isFullScreen returns true, as it always does here unless a subclass overrides
 * it. makeTranslucent is for subclasses: on API 26 only, it clears the window background and calls
 * Activity's hidden translucency methods through reflection.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.DeviceHelper;
import cn.m4399.operate.support.app.HtmlFragment;

import java.lang.reflect.Method;

/**
 * 全屏显示的 html 页面
 */
public class HtmlFullScreenFragment extends HtmlFragment {
    /**
     * 通过反射将 activity 转为透明
     */
    @SuppressWarnings("unchecked")
    protected void makeTranslucent(Activity activity) {
        // 仅在 Android 8.0 上处理
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        // Reads the current ActivityOptions through getActivityOptions, finds the nested listener
        // type by name to build the convertToTranslucent signature, then calls it with a null
        // listener. Any failure is printed and swallowed, leaving the background already cleared.
        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);
            Method activityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            activityOptions.setAccessible(true);
            Object options = activityOptions.invoke(activity);
            Class[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            for (Class clazz : classes) {
                // If several nested classes match, the last one wins.
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void setScreenOrientation(int screenOrientation) {
        super.setScreenOrientation(screenOrientation);
        if (isFullScreen()) {
            DeviceHelper.adaptFullScreen(getActivity());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //全面屏适配
        if (isFullScreen()) {
            DeviceHelper.adaptFullScreen(getActivity());
        }
    }

    protected boolean isFullScreen(){
        return true;
    }
}
