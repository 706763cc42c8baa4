/*
 * isAvailable is true only for the MEDIA_MOUNTED state, so read-only mounts and removed media give
 * false.
 */
package cn.m4399.operate;

import android.os.Environment;

final class StorageUtils {

    /**
     * @return whether external storage is mounted for reading and writing
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
