/*
 * record builds {"stats": id, "data": data}, leaving data out when it is null, and passes it to
 * EventReporter.report. A JSONException only prints its stack trace, and the event is dropped.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Numbered statistics events, sent through EventReporter.
 */
public class StatsTracker {

    public static void record(int id, String data) {
        try {
            JSONObject event = new JSONObject().put("stats", id);
            if (data != null) {
                event.put("data", data);
            }
            EventReporter.report(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void record(int id) {
        record(id, null);
    }
}
