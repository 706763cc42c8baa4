/*
 * Reads a checkbox selector XML resource and records, by resource entry name, which drawable it
 * uses for the unchecked and the checked state. It falls back to the supplied names when parsing
 * throws.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.ResourceUtils;

class CheckBoxDrawableParser {

    /**
     * Both stay null unless a matching selector item is found or parsing throws.
     */
    String uncheckedDrawable;
    String checkedDrawable;

    void parseDrawables(int rootId, String defaultUncheck, String defaultChecked) {
        // 遍历 selector xml，按 state_checked 取出各状态对应的 drawable 名称
        try {
            XmlResourceParser parser = ResourceUtils.getResources().getXml(rootId);
            // Every start tag is inspected. A later item with the same state_checked value
            // overwrites an earlier one, and items without that attribute are skipped.
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG) {
                    String checkedState = getCheckedState(parser);
                    if ("false".equals(checkedState)) {
                        uncheckedDrawable = getDrawableName(parser, defaultUncheck);
                    } else if ("true".equals(checkedState)) {
                        checkedDrawable = getDrawableName(parser, defaultChecked);
                    }
                }
                parser.next();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            this.uncheckedDrawable = defaultUncheck;
            this.checkedDrawable = defaultChecked;
        }
    }

    private String getCheckedState(XmlResourceParser parser) {
        for (int i = 0, len = parser.getAttributeCount(); i < len; i++) {
            if ("state_checked".equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        // An empty string means there is no state_checked attribute, which matches neither branch
        // in parseDrawables.
        return "";
    }

    private String getDrawableName(XmlResourceParser parser, String defaultName) {
        for (int i = 0, len = parser.getAttributeCount(); i < len; i++) {
            if ("drawable".equals(parser.getAttributeName(i))) {
                // A drawable value that is not a reference yields id 0, whose name lookup throws
                // and returns defaultName.
                int id = parser.getAttributeResourceValue(i, 0);
                return ViewAttrParser.getResourceEntryName(id, defaultName);
            }
        }
        return defaultName;
    }
}
