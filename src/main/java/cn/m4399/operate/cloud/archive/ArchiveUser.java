/*
 * Immutable user details passed to every archive call. uid and state must be non-empty to pass
 * ArchiveStore's login check; level only goes into stats.
 */
package cn.m4399.operate.cloud.archive;

import android.support.annotation.NonNull;

/**
 * User info
 */
public class ArchiveUser {
    /** User id */
    public final String uid;
    /** User state, sent with every archive request */
    public final String state;
    /** User level, used for statistics */
    public final String level;

    public ArchiveUser(@NonNull String uid, @NonNull String state, @NonNull String level) {
        this.uid = uid;
        this.state = state;
        this.level = level;
    }
}
