/*
 * submit wraps a Task in a Runnable for the shared SerialExecutor, so tasks run one after another
 * in the order they were submitted. Each Task carries the context and AuthSession given at
 * construction.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * Runs auth chain tasks one by one off the calling thread ({@link SerialExecutor}).
 */
public final class TaskExecutor {

    public static void submit(final Task task) {
        SerialExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    public abstract static class Task {
        protected final Context context;
        protected final AuthSession session;

        protected Task(Context context, AuthSession session) {
            this.context = context;
            this.session = session;
        }

        protected abstract void run();
    }
}
