/*
 * Flat key/value maps round-trip through a small XML format. writeMap emits one element per entry,
 * tagged by the value's type, and readMap rebuilds the map by dispatching on that tag. Only
 * String, Integer, Long, Float and Boolean values survive. String values travel as element text,
 * and the rest travel in a value attribute.
 */
package cn.m4399.operate;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes a map of preference values as xml, one element per entry:
 * {@code <map><string name="k">v</string><long name="t" value="1"/></map>}.
 */
final class XmlStore {

    static HashMap<String, Object> readMap(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        HashMap<String, Object> map = new HashMap<>();
        // Walks every event until the document ends. Only the start tags of entries do work; text
        // and end tags are passed over.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The map root is skipped, so a document with no entries gives an empty map.
            if (event != XmlPullParser.START_TAG || "map".equals(parser.getName())) {
                continue;
            }
            String tag = parser.getName();
            String name = parser.getAttributeValue(null, "name");
            String value = parser.getAttributeValue(null, "value");
            // A nameless entry aborts the whole read rather than being dropped.
            if (name == null) {
                throw new XmlPullParserException("Entry without name: " + tag);
            }
            if ("string".equals(tag)) {
                // nextText consumes the text and the end tag, and an empty element gives an empty
                // string.
                map.put(name, parser.nextText());
            } else if ("int".equals(tag)) {
                // A missing value attribute makes the numeric parses throw, while a boolean reads
                // false. When names repeat, the last entry wins.
                map.put(name, Integer.parseInt(value));
            } else if ("long".equals(tag)) {
                map.put(name, Long.parseLong(value));
            } else if ("float".equals(tag)) {
                map.put(name, Float.parseFloat(value));
            } else if ("boolean".equals(tag)) {
                map.put(name, Boolean.parseBoolean(value));
            } else {
                throw new XmlPullParserException("Unknown entry: " + tag);
            }
        }
        return map;
    }

    static void writeMap(Map<?, ?> map, OutputStream out) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "map");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object v = entry.getValue();
            // Null values and values of any other type match no tag.
            String tag = v instanceof String ? "string" : v instanceof Integer ? "int" : v instanceof Long ? "long"
                    : v instanceof Float ? "float" : v instanceof Boolean ? "boolean" : null;
            // Such entries are dropped silently, so reading back what was written can return fewer
            // keys.
            if (tag == null) {
                continue;
            }
            serializer.startTag(null, tag);
            serializer.attribute(null, "name", String.valueOf(entry.getKey()));
            if (v instanceof String) {
                serializer.text((String) v);
            } else {
                // The toString form is what the matching parse in readMap accepts; for example,
                // 1.5f is written as 1.5.
                serializer.attribute(null, "value", v.toString());
            }
            serializer.endTag(null, tag);
        }
        serializer.endTag(null, "map");
        serializer.endDocument();
        // The stream is flushed but left open, so closing it is up to the caller.
        out.flush();
    }
}
