/*
 * Checks ArrayTypeAdapter in both directions. toArray turns an org.json JSONArray into a Java
 * array of the requested class, nested arrays included. convert turns an Object array back into a
 * list of JSON-ready values. Every test uses the one adapter held in the field.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArrayTypeAdapterTest {
    private final ArrayTypeAdapter adapter = new ArrayTypeAdapter();

    @Test
    public void convertsJsonArraysToTypedArrays() throws Exception {
        // A JSON null in an int array becomes 0, the primitive default; in a String array it stays
        // null, and a number becomes its text.
        assertArrayEquals(new int[]{1, 2, 0}, (int[]) adapter.toArray(new JSONArray("[1,2,null]"), int[].class));
        long[][] nested = (long[][]) adapter.toArray(new JSONArray("[[1],[2,3]]"), long[][].class);
        assertArrayEquals(new long[]{2, 3}, nested[1]);
        assertArrayEquals(new String[]{"a", "5", null}, (String[]) adapter.toArray(new JSONArray("[\"a\",5,null]"), String[].class));
        // Input that is a String rather than a JSONArray gives null instead of being parsed.
        assertNull(adapter.toArray("[1]", int[].class));
        assertTrue(adapter.accepts(int[].class));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsElementsOfAnotherType() throws Exception {
        // A boolean cannot become an int, so the mismatched element must throw rather than be
        // converted.
        adapter.toArray(new JSONArray("[true]"), int[].class);
    }

    @Test
    public void convertsArraysToJsonValues() {
        List<?> list = (List<?>) adapter.convert(new Object[]{"a", 1, null, new int[]{2, 3}});
        assertEquals("a", list.get(0));
        assertEquals(1, list.get(1));
        // A nested int array comes back as a JSON array value, so its text is the JSON form.
        assertEquals("[2,3]", list.get(3).toString());
        assertEquals("null", String.valueOf(list.get(2)));
    }
}
