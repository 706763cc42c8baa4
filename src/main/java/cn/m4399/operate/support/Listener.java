package cn.m4399.operate.support;

/**
 * Listener for monitoring tasks status.
 * <ul>
 *     <li>{@link #onStart()}</li>
 *     <li>{@link #onProgress(long...)} (Optional)</li>
 *     <li>{@link #onComplete(AlResult)}</li>
 * </ul>
 *
 * @param <R> result type
 */
public class Listener<R> {

    /**
     * Notify listener by the time the task is started.
     */
    public void onStart() {
    }

    /**
     * Notify listener by the time the task is complete.
     *
     * @param result the {@link AlResult} instance
     */
    public void onComplete(AlResult<R> result) {
    }

    /**
     * Notify listener when task's progress updated.
     *
     * @param progresses the updated progress
     */
    public void onProgress(long... progresses) {
    }
}
