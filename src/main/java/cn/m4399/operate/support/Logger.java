/*
 * Static logging front end over android.util.Log with one upper-cased tag. Sdk.initLogger calls
 * configure, which sets the tag and the enabled flag. Sdk.init later calls updateLevel, which sets
 * the level that the leveled error methods compare against. Every message goes through
 * formatMessage, which applies String.format and adds the thread id and the calling class and
 * method as a prefix.
 */
package cn.m4399.operate.support;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class Logger {
    private static boolean enabled;
    private static int level;
    private static String tag;
    
    private static final int MAX_LOG_LENGTH = 4000;

    /**
     * Debug output is on when the system allows VERBOSE for this tag, or when the build type
     * equals "debug", ignoring case.
     */
    static void configure(String tag, String buildType) {
        Logger.tag = tag.toUpperCase();
        Logger.enabled = Log.isLoggable(Logger.tag, Log.VERBOSE) || "debug".equalsIgnoreCase(buildType);
    }

    /**
     * Writes through printLong, so debug messages go out at error priority and long ones are
     * split.
     */
    public static void logDebug(String template, Object... args) {
        if (enabled) {
            String msg = formatMessage(template, args);
            printLong(msg);
        }
    }

    public static void logDebugValue(Object value) {
        if (enabled) {
            String msg = formatMessage("%s", String.valueOf(value));
            printLong(msg);
        }
    }

    public static void logErrorFormatted(String template, Object... args) {
        // 3 is Log.DEBUG. Before updateLevel runs, level is 0 and every message passes. Afterwards
        // DEBUG (3) and VERBOSE (2) let messages through, while INFO (4) suppresses them.
        if (3>= level) {
            String msg = formatMessage(template, args);
            Log.e(tag, msg);
        }
    }

    public static void logErrorIfVisible(String template, Object... args) {
        logErrorFormatted(template, args);
    }

    public static void logErrorValue(Object msg) {
        if (3 >= level) {
            String message = formatMessage("%s", String.valueOf(msg));
            Log.e(tag, message);
        }
    }

    public static void logErrorObject(Object msg) {
        String message = formatMessage("%s", String.valueOf(msg));
        Log.e(tag, message);
    }

    public static void logErrorAlways(String template, Object... args) {
        String msg = formatMessage(template, args);
        Log.e(tag, msg);
    }

    public static void logError(String template, Object... args) {
        String msg = formatMessage(template, args);
        Log.e(tag, msg);
    }

    public static void logErrorException(Throwable e, String template, Object... args) {
        String msg = formatMessage(template, args);
        Log.e(tag, msg, e);
    }

    public static void logWtf(String template, Object... args) {
        String msg = formatMessage(template, args);
        Log.wtf(tag, msg);
    }

    public static void logWtfException(Throwable e, String template, Object... args) {
        String msg = formatMessage(template, args);
        Log.wtf(tag, msg, e);
    }

    public static boolean isDebugEnabled() {
        return enabled;
    }

    /**
     * Logcat truncates long entries, so text of 4000 characters or more is sent in 4000-character
     * slices. Example: 9000 characters are logged as 0–4000, 4000–8000 and 8000–9000. Adding len
     * to begin after the last slice ends the loop.
     */
    public static void printLong(String contents) {
        int len = contents.length();
        if (len < MAX_LOG_LENGTH) {
            Log.e(tag, contents);
            return;
        }
        int begin = 0;
        while (begin < len) {
            int end = begin + MAX_LOG_LENGTH;
            if (len > end) {
                Log.e(tag, contents.substring(begin, end));
                begin = end;
            } else {
                Log.e(tag, contents.substring(begin));
                begin += len;
            }
        }
    }

    private static String formatMessage(String template, Object... args) {
        /*
         * This piece of code is to get the caller info precisely which the log
         * methods in this class could also looked as the root cause.
         */
        if (null != args) {
            template = String.format(Locale.US, template, args);
        }

        StackTraceElement[] traces = new Throwable().fillInStackTrace().getStackTrace();
        int caller = -1;
        for (int i = 2; i < traces.length ; i++) {// start at third frame
            if (!traces[i].getClass().equals(Logger.class)) {
                caller = i;
                break;
            }
        }
        // Keeps the simple class name. For an anonymous class such as a.b.Outer$2, the digits-only
        // suffix stays with its outer name (Outer$2.run). A named inner class a.b.Outer$Inner
        // shortens to Inner.run.
        String callerPos = "<unknown>";
        if (caller >= 0) {
            String clazz = traces[caller].getClassName();
            clazz = clazz.substring(clazz.lastIndexOf('.') + 1);
            String innerClazz = clazz.substring(clazz.lastIndexOf('$') + 1);
            if (TextUtils.isDigitsOnly(innerClazz)) {
                callerPos = clazz + "." + traces[caller].getMethodName();
            } else {
                callerPos = innerClazz + "." + traces[caller].getMethodName();
            }
        }
        // Final form: "[12] Outer.run: message", where 12 is the current thread id.
        template = String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), callerPos, template);

        return template;
    }

    /**
     * Updates the logging level.
     *
     * @param loggable whether to use {@link android.util.Log#DEBUG}
     */
    static void updateLevel(boolean loggable) {
        // Example: loggable false with enabled true gives VERBOSE (2). Both false gives INFO (4),
        // which silences the leveled error methods.
        level = loggable ? Log.DEBUG : (enabled ? Log.VERBOSE : Log.INFO);
    }

}
