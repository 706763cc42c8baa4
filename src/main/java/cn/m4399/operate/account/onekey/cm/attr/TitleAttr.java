/*
 * Holds the text size and color of the web page title. They are read from each start tag in a
 * separate title layout that carries the matching id. parseXmlSafely wraps the scan for callers
 * that cannot handle its checked exceptions.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;
import android.support.annotation.NonNull;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ResourceUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * WebView 标题样式
 */
class TitleAttr extends ViewAttrParser {

    int titleTextSize;
    int titleTextColor;

    @Override
    boolean matchesViewId(int viewId) {
        return R.id.ct_account_webview_title == viewId;
    }

    /**
     * Only XML and IO errors are caught; runtime errors such as an unknown resource id still
     * propagate. Fields set before an error are kept.
     */
    void parseXmlSafely(int rootId) {
        try {
            parseXml(rootId);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void parseXml(int rootId) throws XmlPullParserException, IOException {
        XmlResourceParser parser = ResourceUtils.getResources().getXml(rootId);
        // Every matching tag is parsed, so a later match overrides earlier values, and tags whose
        // id lookup gives 0 are skipped.
        while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlResourceParser.START_TAG) {
                int titleId = XmlAttrParser.findIdAttrResource(parser);
                if (titleId != 0 && matchesViewId(titleId)) {
                    parseAttributes(parser);
                }
            }
            parser.next();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPrivacyActivity{" +
                "titleTvSize=" + titleTextSize +
                ", titleTvColor=" + titleTextColor +
                '}';
    }

    @Override
    void applyAttribute(String attrName, String attrValue, int resId) {
        if ("textSize".equals(attrName)) {
            titleTextSize = parseSp(attrValue, 16);
        } else if ("textColor".equals(attrName)) {
            titleTextColor = parseColor(attrValue, 0xFF333333);
        }
    }
}
