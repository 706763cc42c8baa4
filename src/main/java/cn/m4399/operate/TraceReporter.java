/*
 * report turns the string map into a JSONObject and hands it to EventReporter.report as one event.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.Map;

/**
 * Sends a trace ({@link LoginTrace}) as one statistics event.
 */
public final class TraceReporter {

    public static void report(Map<String, String> params) {
        EventReporter.report(new JSONObject(params));
    }
}
