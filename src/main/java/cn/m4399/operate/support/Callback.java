package cn.m4399.operate.support;

/**
 * Callback for the result of a task.
 *
 * @param <T> the type of result
 */
public interface Callback<T> {

    /**
     * Receives the task result.
     *
     * @param result task result
     */
    void onResult(AlResult<T> result);
}
