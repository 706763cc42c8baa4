/*
 * Collects rules through chained calls, then check tests a JSONObject. Every expected pair must
 * match and every required key must exist, and a null object fails.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a response JSON against expected values and required keys; check() passes only when all
 * hold.
 */
public class ResponseChecker {
    /**
     * Each entry is a {key, expected value} pair. The value's type, Integer or String, decides how
     * check reads the key.
     */
    private final List<Object[]> expected = new ArrayList<>();
    private final List<String> required = new ArrayList<>();

    /**
     * The int value under key must equal value.
     */
    public ResponseChecker expect(int value, String key) {
        expected.add(new Object[]{key, value});
        return this;
    }

    /**
     * The string value under each key must equal value.
     */
    public ResponseChecker expect(String value, String[] keys) {
        for (String key : keys) {
            expected.add(new Object[]{key, value});
        }
        return this;
    }

    /**
     * The key must be present.
     */
    public ResponseChecker require(String key) {
        required.add(key);
        return this;
    }

    public ResponseChecker expectKeys(String[] keys) {
        for (String key : keys) {
            require(key);
        }
        return this;
    }

    public boolean check(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Object[] e : expected) {
            String key = (String) e[0];
            // A missing or non-numeric int reads as Integer.MIN_VALUE, so it fails any other
            // expected int. A missing string reads as empty, so expect("", keys) accepts keys that
            // are absent.
            Object actual = e[1] instanceof Integer ? (Object) json.optInt(key, Integer.MIN_VALUE) : json.optString(key);
            if (!e[1].equals(actual)) {
                return false;
            }
        }
        for (String key : required) {
            // has also counts a key whose value is JSON null.
            if (!json.has(key)) {
                return false;
            }
        }
        return true;
    }
}
