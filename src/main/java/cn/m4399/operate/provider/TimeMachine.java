/*
 * Runs a repeating tick on the main looper and gives each registered task its tick count and
 * elapsed seconds. start posts the first tick one interval later, and each tick reschedules itself
 * only while running is true, so stop both clears the flag and drops the queued callback. Tasks
 * share one list that is copied before every pass, which lets onTick add, remove or stop without
 * breaking the loop. Everything runs on the main thread, so the fields are not locked.
 */
package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A ticker on the main thread: every tick it tells each task how many seconds have passed since
 * the task was added. Tasks may stop the machine or remove themselves from inside onTick.
 */
public class TimeMachine {
    private final long tickSeconds;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AbsoluteConditionTask> tasks = new ArrayList<>();
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // Iterating over a copy keeps addTickListener or removeTickListener called from inside
            // onTick from throwing a ConcurrentModificationException.
            for (AbsoluteConditionTask task : new ArrayList<>(tasks)) {
                task.ticks++;
                // elapsed is ticks times the interval; with 5-second ticks the third call reports
                // 15.
                task.onTick(false, task.ticks, task.ticks * tickSeconds, tickSeconds);
            }
            // Checked again because a task may have called stop during the loop.
            if (running) {
                handler.postDelayed(this, tickSeconds * 1000);
            }
        }
    };

    public TimeMachine(long tickSeconds) {
        this.tickSeconds = tickSeconds;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick fires after a full interval, not at once; calling start while already
            // running does nothing.
            handler.postDelayed(tick, tickSeconds * 1000);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void addTickListener(AbsoluteConditionTask task) {
        // Counting restarts at zero, so a task added again measures from its new add time.
        task.ticks = 0;
        tasks.add(task);
    }

    public void removeTickListener(AbsoluteConditionTask task) {
        tasks.remove(task);
    }

    /**
     * A task that acts once the elapsed seconds reach its threshold.
     */
    public static abstract class AbsoluteConditionTask {
        protected final long threshold;
        long ticks;

        public AbsoluteConditionTask(long threshold) {
            this.threshold = threshold;
        }

        /**
         * @param stopped  always false while the machine runs
         * @param ticks    ticks since the task was added
         * @param elapsed  seconds since the task was added
         * @param interval seconds per tick
         */
        public abstract void onTick(boolean stopped, long ticks, long elapsed, long interval);
    }
}
