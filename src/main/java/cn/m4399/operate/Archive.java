/*
 * Immutable: all four fields are final and set only by the constructor, which stores its arguments
 * without checks, so title and data may be null.
 */
package cn.m4399.operate;

import android.support.annotation.Keep;

/**
 * One cloud archive of a user: its slot index, title, last update time (seconds, as the archive
 * service sends it) and data. Listed archives come without data.
 */
@Keep
public class Archive {
    public final int index;
    public final String title;
    public final int updateTime;
    public final String data;

    public Archive(int index, String title, int updateTime, String data) {
        this.index = index;
        this.title = title;
        this.updateTime = updateTime;
        this.data = data;
    }
}
