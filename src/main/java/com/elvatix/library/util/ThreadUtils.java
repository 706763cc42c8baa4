/*
 * Runs a task on the main thread: synchronously when the caller is already there, otherwise posted
 * through a new main-looper Handler to run later.
 */
package com.elvatix.library.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    /**
     * 在主线程执行, 已在主线程时直接执行
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
