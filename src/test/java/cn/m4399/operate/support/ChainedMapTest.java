/*
 * Checks ChainedMap's chainable put, its JSON output and its string formatting.
 */
package cn.m4399.operate.support;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChainedMapTest {

    @Test
    public void jsonfyKeepsEntriesAndSkipsNullKeys() throws Exception {
        // Each chain call returns the map itself. The null-key entry is dropped by jsonfy, so the
        // JSON keeps just "a" and "b".
        ChainedMap<String, Object> map = new ChainedMap<String, Object>().chain("a", 1).chain(null, "x").chain("b", "two");
        JSONObject json = new JSONObject(map.jsonfy());
        assertEquals(2, json.length());
        assertEquals(1, json.getInt("a"));
        assertEquals("two", json.getString("b"));
    }

    @Test
    public void stringUsesDefaultOrGivenFormat() {
        ChainedMap<String, String> map = new ChainedMap<String, String>().chain("a", "1").chain("b", "2");
        // The default format quotes each key and value and joins them with ", ". The given format
        // "%s:%s" joined by "&" yields "a:1&b:2", in insertion order.
        assertEquals("'a'='1', 'b'='2'", map.string());
        assertEquals("a:1&b:2", map.string("%s:%s", "&"));
    }
}
