/*
 * Walks a compiled XML resource and hands each start tag that carries a resource-id attribute to
 * every ViewAttrParser that claims that id. parse is the entry point, parseXml drives the pull
 * loop, and findIdAttrResource reads the id from the current tag.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.ResourceUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class XmlAttrParser {

    /**
     * Returns the resource value of the first attribute whose name matches, or Resources.ID_NULL
     * when none matches or its value is not a resource reference.
     */
    static int findIdAttrResource(XmlResourceParser parser) {
        int id = Resources.ID_NULL;
        boolean found;
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            found = parser.getAttributeName(i).equals("");
            if (found) {
                id = parser.getAttributeResourceValue(i, Resources.ID_NULL);
                break;
            }
        }

        return id;
    }

    private void parseXml(int resId, ViewAttrParser... parsers) throws XmlPullParserException, IOException {

        XmlResourceParser parser = ResourceUtils.getResources().getXml(resId);
        // Every event ends in next(), so the loop stops only at END_DOCUMENT; several parsers may
        // match one tag, and each gets the parser positioned on it.
        while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlResourceParser.START_TAG) {
                int id = findIdAttrResource(parser);
                if (id != Resources.ID_NULL) {
                    for (ViewAttrParser p : parsers) {
                        if (p.matchesViewId(id)) {
                            p.parseAttributes(parser);
                        }
                    }
                }
            }

            parser.next();
        }
    }

    /**
     * A parse error is printed and swallowed, so the caller gets no signal and parsing stops at
     * the failing event.
     */
    public void parse(int resId, ViewAttrParser... parsers) {
        try {
            parseXml(resId, parsers);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
