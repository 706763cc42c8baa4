/*
 * Base callback for an upgrade action. onStart and onProgress do nothing by default, and
 * subclasses must implement onFinished, which receives the result code, the message and the data.
 */
package cn.m4399.operate;

/**
 * Progress of an upgrade action (check, download, install), told on the main thread.
 *
 * @param <T> the data the action finishes with
 */
public abstract class UpgradeProgress<T> {

    public void onStart() {
    }

    /**
     * Download: bytes done and total. Install: the state (4 merging the patch, 5 ready).
     */
    public void onProgress(long... args) {
    }

    /**
     * @param code 0 or -1 (nothing left to do) when it went well, else an error code.
     */
    public abstract void onFinished(int code, String message, T data);
}
