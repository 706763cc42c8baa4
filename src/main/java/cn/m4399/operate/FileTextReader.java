/*
 * Reads a text file, decoded as UTF-8, from a directory and file name into a single string.
 */
package cn.m4399.operate;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class FileTextReader {
    public static String readFileLines(String path, String name) {
        Closeable is = null;
        StringBuilder content = new StringBuilder();
        try {
            File fileKeep = new File(path, name);
            if (!fileKeep.exists()) {
                // Null means only that the file is missing; an IOException instead returns
                // whatever was read so far, possibly an empty string.
                return null;
            }

            is = new BufferedReader(new InputStreamReader(new FileInputStream(fileKeep), "UTF-8"));

            // Read file line by line.
            String line = "";
            while ((line = ((BufferedReader) is).readLine()) != null) {
                // Line breaks are dropped and nothing is put between lines, so a file holding "a",
                // newline, "b" gives "ab".
                content.append(line);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (is != null) {
                    // Closing happens in finally on every path, and any failure while closing is
                    // ignored.
                    is.close();
                }
            } catch (Throwable e) {
            }
        }

        return content.toString();
    }

}
