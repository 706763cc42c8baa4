package cn.m4399.operate;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Appends log lines to a configured file.
 */
public final class FileLogger {
    private static String logDir = "";
    private static String logFileName = "";
    private static String logHeader = "";

    /**
     * Save a log line.
     *
     * @param content Log content
     */
    public static synchronized void log(String content) {
        List<String> list = new ArrayList<String>();
        // Each call writes exactly one line: the header, then ", " and the content.
        list.add(content);
        write(list);
    }

    /**
     * Set the log location and header, otherwise do not save logs.
     */
    public static synchronized void config(String fileLogDir, String fileLogName,
                                           String logHeader) {
        FileLogger.logDir = fileLogDir;
        FileLogger.logFileName = fileLogName;
        FileLogger.logHeader = logHeader;
    }

    /**
     * Save the stack trace of the throwable.
     */
    public static synchronized void logThrowable(Throwable throwable) {
        List<String> list = new ArrayList<String>();
        // A null throwable still writes a line, with empty content.
        String content = "";
        if (throwable != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            content = sw.toString();
        }
        list.add(content);
        write(list);
    }

    // The max size of the log file (50 kb)
    private static final long MAX_LOG_SIZE = 1024 * 50;

    private static synchronized void write(List<String> contentList) {
        // Logging stays off until config sets both a file name and a header; logDir may be empty.
        if (CommonUtils.isEmpty(logFileName)
                || CommonUtils.isEmpty(logHeader)) {
            return;
        }

        final StringBuffer contentArray = new StringBuffer();
        contentArray.append(logHeader);

        for (String content : contentList) {
            contentArray.append(", " + content);
        }
        contentArray.append("\n");
        try {
            File filePath = new File(logDir);
            // create parent folder
            if (!filePath.exists()) {
                filePath.mkdirs();
            }

            File fileLog = new File(logDir, logFileName);
            if (!fileLog.exists()) fileLog.createNewFile();

            FileWriter fileWriter;
            // Overwrite the file once appending would exceed the size limit.
            if (fileLog.length() + contentArray.length() <= MAX_LOG_SIZE) {
                fileWriter = new FileWriter(fileLog, true);
            } else {
                fileWriter = new FileWriter(fileLog);
            }
            fileWriter.write(contentArray.toString());
            fileWriter.flush();
            // The writer is not closed if write throws; all I/O errors are swallowed silently.
            fileWriter.close();
        } catch (Exception e) {
        }
    }
}
