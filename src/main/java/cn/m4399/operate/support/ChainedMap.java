/*
 * Insertion-ordered map with a chaining put and two serializers, so entries appear in JSON and
 * text output in the order chain added them. jsonfy writes a flat JSON object whose keys become
 * strings through String.valueOf. string formats each entry with a pattern.
 */
package cn.m4399.operate.support;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class ChainedMap<K, V> extends LinkedHashMap<K, V> {

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    public String jsonfy() {

        JSONStringer json = new JSONStringer();
        try {
            json.object();
            for (Map.Entry<K, V> item : entrySet()) {
                if (null == item.getKey() || null == item.getKey())
                    continue;
                json.key(String.valueOf(item.getKey())).value(item.getValue());
            }
            json.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Returns defVal both when the key is absent and when it maps to null.
     */
    public V opt(K key, V defVal) {
        V v = get(key);
        return v == null ? defVal : v;
    }

    /**
     * parameters[0] is the per-entry pattern, '%s'='%s' when it is missing or empty, and
     * parameters[1] is the separator, ", " by default. Example: {a=1, b=2} with no arguments gives
     * 'a'='1', 'b'='2'. An empty map gives an empty string.
     */
    public String string(String... parameters) {
        StringBuilder stringBuilder = new StringBuilder();
        String format = parameters.length < 1 || TextUtils.isEmpty(parameters[0]) ? "'%s'='%s'" : parameters[0];
        String seperator = parameters.length >= 2 ? parameters[1] : ", ";

        for (Map.Entry<K, V> item : entrySet()) {
            String one = String.format(format, item.getKey(), item.getValue());
            if (stringBuilder.length() == 0) {
                stringBuilder.append(one);
            } else {
                stringBuilder.append(seperator).append(one);
            }
        }
        return stringBuilder.toString();
    }
}
