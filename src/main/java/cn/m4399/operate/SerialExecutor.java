/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread that
 * exists only while the queue is non-empty. execute queues a task and starts a worker if none is
 * running. The worker polls under the same lock and clears worker when the queue is empty, so each
 * task is either taken by the running worker or triggers a new one.
 */
package cn.m4399.operate;

import java.util.LinkedList;

/**
 * Runs tasks one by one in FIFO order on a worker thread.
 */
public final class SerialExecutor {
    private static SerialExecutor INSTANCE = new SerialExecutor();

    Thread worker = null;
    LinkedList<Runnable> tasks = new LinkedList<>();

    public static SerialExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Executes the task in a FIFO queue.
     *
     * @param task The {@code task}.
     */
    public final synchronized void execute(final Runnable task) {
        tasks.add(task);
        if (worker == null) {
            // The worker stops once the queue is empty.
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        Runnable task = null;
                        synchronized (SerialExecutor.this) {
                            // Polling and clearing worker happen in one locked step, so an execute
                            // racing with an empty queue sees either a live worker that will poll
                            // its task or null, and then starts a new thread.
                            task = tasks.poll();
                            if (task == null) {
                                worker = null;
                                break;
                            }
                        }

                        try {
                            // The task runs outside the lock, so execute callers are never blocked
                            // by a long task.
                            task.run();
                        } catch (RuntimeException e) {
                            // Keep the worker alive so later tasks still run.
                            e.printStackTrace();
                        }
                    }
                }
            });

            worker.start();
        }
    }
}
