package cn.m4399.operate;

import android.os.Environment;

import java.io.File;

final class FileUtils2 {

    /**
     * @return the text of .SystemConfig/fileName on external storage, or null when it is missing or
     * storage is not mounted
     */
    static String readFile(String fileName) {
        if (!StorageUtils.isAvailable()) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), ".SystemConfig");
        return FileTextReader.readFileLines(dir.getPath(), fileName);
    }
}
