/*
 * Exercises FileLogger's config and log calls in a temporary folder and reads the file back with
 * FileTextReader. Each line starts with the header given to config, followed by a comma and a
 * space. The test also shows that an empty file name turns writing off, and that going past the
 * size limit starts the file over.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appendsLinesAndStartsOverPastTheLimit() {
        String dir = new File(tmp.getRoot(), "logs").getPath();
        FileLogger.config(dir, "", "h");
        FileLogger.log("ignored");
        assertNull(FileTextReader.readFileLines(dir, "a.log"));

        FileLogger.config(dir, "a.log", "h");
        FileLogger.log("one");
        FileLogger.logThrowable(new IllegalStateException("boom"));
        String text = FileTextReader.readFileLines(dir, "a.log");
        assertTrue(text.startsWith("h, one"));
        assertTrue(text.contains("IllegalStateException: boom"));

        StringBuilder big = new StringBuilder();
        while (big.length() < 30 * 1024) {
            big.append("0123456789");
        }
        FileLogger.log(big.toString());
        FileLogger.log(big.toString());
        // After two writes of 30 KB each, only the last line and its header remain, so the limit
        // lies below their combined size.
        assertEquals("h, ".length() + big.length(), FileTextReader.readFileLines(dir, "a.log").length());
    }
}
