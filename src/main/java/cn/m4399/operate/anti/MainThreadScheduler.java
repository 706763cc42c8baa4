/*
 * Wraps one main-looper Handler so that tasks posted from any thread run on the main thread, and
 * adds helpers for repeated posting and for bulk cancellation.
 */
package cn.m4399.operate.anti;

import android.os.Handler;
import android.os.Looper;

/**
 * Scheduler of main thread.
 */
final class MainThreadScheduler {

    /**
     * All methods share this handler, so cancelAll removes every task posted through this
     * instance.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Repeat (up to Integer.MAX_VALUE times) with the given delay.
     *
     * @param runnable Executing task.
     */
    void postRepeating(final Runnable runnable, final long delay) {
        postRepeated(runnable, delay, Integer.MAX_VALUE);
    }

    /**
     * Post a repeated task with delay.
     *
     * @param runnable Executing task.
     * @param delay    The delay time between tasks.
     * @param times    Repeat times.
     */
    void postRepeated(final Runnable runnable, final long delay, final int times) {
        if (0 >= times) {
            return;
        }
        // A non-positive delay runs the task once, immediately, and never repeats it, whatever
        // times is.
        if (delay <= 0) {
            handler.post(runnable);
        } else {
            // Each run schedules the next with times minus one; for example, delay 1000 and times
            // 3 run at about 1 s, 2 s and 3 s. The task is wrapped in a new Runnable, so
            // removeCallback with the original task does not stop the repetition, while cancelAll
            // does.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    postRepeated(runnable, delay, times - 1);
                }
            }, delay);
        }
    }

    /**
     * Cancel all callbacks and messages of this handler 30 ms later.
     */
    void cancelAllSoon() {
        // Messages due within the next 30 ms still run before everything is cleared.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
            }
        }, 30);
    }

    /**
     * Removes only runnables that were posted directly through post or postDelayed.
     */
    void removeCallback(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    void cancelAll() {
        try {
            // Any throwable is swallowed.
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {

        }
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

}
