/*
 * Passes each event name unchanged to EventReporter.report.
 */
package cn.m4399.operate;

/**
 * App events of the exclusive agent, sent as statistics events.
 */
public class Analytics {

    public static void logEvent(String event) {
        EventReporter.report(event);
    }
}
