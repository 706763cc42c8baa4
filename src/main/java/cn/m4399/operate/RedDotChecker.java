/*
 * check compares an id with the last id saved in the default preferences. An empty id, or the
 * saved one, returns true. A new id is saved and returns false.
 */
package cn.m4399.operate;

import android.text.TextUtils;

/**
 * Remembers the last complaint notice the user center showed, so its red dot appears once per
 * notice.
 */
public class RedDotChecker {
    private static final String KEY = "key_complaint_red_dot_id";

    /**
     * @return true when this id was seen before; an unseen id is remembered
     */
    public boolean check(String id) {
        if (TextUtils.isEmpty(id) || id.equals(PrefsStore.get(KEY, ""))) {
            return true;
        }
        PrefsStore.put(KEY, id);
        return false;
    }
}
