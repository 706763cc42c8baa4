/*
 * Carries a server-side failure code next to the message, for replies the server answered but
 * marked as failed.
 */
package cn.m4399.operate.cloud.archive;

import android.support.annotation.NonNull;

/**
 * Cloud archive response for failed status exception
 */
public class CloudArchiveResponseFailedException extends Exception {
    private final int mCode;

    public CloudArchiveResponseFailedException(int code, @NonNull String msg) {
        super(msg);
        mCode = code;
    }

    public int code() {
        return mCode;
    }

    @NonNull
    @Override
    public String toString() {
        // Example: code 7 with message "x" renders as the class name followed by ": 7: x".
        return getClass().getName() + ": " + code() + ": " + getLocalizedMessage();
    }
}
