/*
 * Formats the current time in the default time zone as 17 digits with no separators: year, month,
 * day, hour, minute, second and milliseconds.
 */
package cn.m4399.operate;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampUtils {
    public static String currentTimestamp() {
        final Date date = new Date(System.currentTimeMillis());
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
    }
}
