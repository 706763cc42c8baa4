/*
 * Collects event fields into one JSONObject through chained setters and sends it with report.
 * Every named setter goes through put, which stores null as an empty string, so the key is still
 * present. Request parameters collect in a nested params object made on first use.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Builds an error/trace event field by field and reports it through EventReporter. Several
 * setter names write the same field.
 */
public class EventBuilder {
    private final JSONObject json = new JSONObject();

    private EventBuilder put(String key, Object value) {
        try {
            json.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public EventBuilder key(String key) {
        return put("key", key);
    }

    public EventBuilder intent(Intent intent) {
        return put("intent", intent == null ? null : intent.toUri(0));
    }

    public EventBuilder error(Exception e) {
        // String.valueOf gives the exception's toString, or the text "null" for a null exception.
        return put("error", String.valueOf(e));
    }

    public EventBuilder page(String page) {
        return put("page", page);
    }

    public EventBuilder activity(Activity activity) {
        // The page is the activity's simple class name, or empty for a null activity.
        return page(activity == null ? null : activity.getClass().getSimpleName());
    }

    public EventBuilder code(int code) {
        return put("code", code);
    }

    /**
     * Writes the same code key as code(int), but as a string; whichever runs last wins.
     */
    public EventBuilder setCode(String code) {
        return put("code", code);
    }

    public EventBuilder message(String message) {
        return put("message", message);
    }

    public EventBuilder url(String url) {
        return put("url", url);
    }

    public EventBuilder userAgent(String userAgent) {
        return put("user_agent", userAgent);
    }

    public EventBuilder detail(String detail) {
        return put("detail", detail);
    }

    public EventBuilder param(String key, String value) {
        JSONObject params = json.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
            put("params", params);
        }
        try {
            // Unlike put, a null value is not replaced here, so JSONObject drops that key instead.
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public EventBuilder params(Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            param(e.getKey(), e.getValue());
        }
        return this;
    }

    public void report() {
        EventReporter.report(json);
    }
}
