/*
 * Wraps java.io for the SDK's file work: directories are made on demand, whole files are read and
 * written as UTF-8 text, and trees are deleted depth-first. Read failures come back as an empty
 * string and write failures as false, so callers check results instead of catching exceptions.
 */
package cn.m4399.operate;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small file helpers; text is UTF-8, and an unreadable file reads as "".
 */
public class FileUtils {

    public static boolean ensureDir(String path) {
        File dir = new File(path);
        // An existing directory skips mkdirs; if the path is a plain file, mkdirs fails and the
        // result is false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates parent/names[0]/names[1]/... and tells whether it exists as a directory.
     */
    public static boolean mkdirs(File parent, String[] names) {
        File dir = parent;
        for (String name : names) {
            dir = new File(dir, name);
        }
        return ensureDir(dir.getAbsolutePath());
    }

    /**
     * A directory is accessible when it can be made and written.
     */
    public static boolean isAccessible(String path) {
        // Null gives false before any file call; the directory is created first, so this check can
        // leave a new directory behind.
        return path != null && ensureDir(path) && new File(path).canWrite();
    }

    public static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length at open; if the file grows meanwhile only that
            // many bytes are read, and a short read keeps only the off bytes filled.
            byte[] data = new byte[(int) file.length()];
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String readString(String path) {
        return readFile(new File(path));
    }

    public static boolean writeString(String path, String content) {
        // FileOutputStream truncates an existing file; a null content throws inside the try and so
        // returns false.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles is null for a plain file or an unlistable directory, which ends the recursion
        // there; child results are ignored, and a directory that still holds a child fails its own
        // delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * @return the text of .SystemConfig/fileName on external storage, or null when it is missing or
     * storage is not mounted
     */
    static String readSystemConfig(String fileName) {
        if (!StorageUtils.isAvailable()) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), ".SystemConfig");
        return FileTextReader.readFileLines(dir.getPath(), fileName);
    }
}
