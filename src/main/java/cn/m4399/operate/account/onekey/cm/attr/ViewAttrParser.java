/*
 * Base class for the attribute holders. Subclasses name the view id they accept and handle single
 * attributes, while parseAttributes feeds every attribute of a matched tag to applyAttribute.
 * Static helpers turn compiled attribute strings, either literals or @ followed by a decimal
 * resource id, into colors, sizes and strings, returning the given default on any failure.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

import cn.m4399.operate.support.ResourceUtils;

/**
 * 解析 XML 中与 View 相关的属性。
 */
abstract class ViewAttrParser {

    /**
     * Computed once when the class is first loaded, so ResourceUtils must be ready then. It does
     * not follow later rotation or resizing.
     */
    protected static int screenHeightDp = computeScreenHeightDp();

    static int parseColor(String colorOrResId, int defaultColor) {
        try {
            // "@123" is looked up as color resource 123, "#ff333333" goes to Color.parseColor, and
            // null or unparsable input returns defaultColor.
            if (colorOrResId.startsWith("@")) {
                int checkColorId = Integer.parseInt(colorOrResId.replace("@", ""));
                return ResourceUtils.getResources().getColor(checkColorId);
            } else {
                return Color.parseColor(colorOrResId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultColor;
    }

    static int parseDip(String sizeOrResId, int defaultSize) {
        try {
            // "16.0dip" gives 16, with fractions truncated. A value with neither the dip suffix
            // nor a leading @ falls through to the default.
            if (sizeOrResId.endsWith("dip")) {
                return (int) Float.parseFloat(sizeOrResId.replace("dip", ""));
            } else if (sizeOrResId.startsWith("@")) {
                return DimensUtil.pxToSp(ResourceUtils.getDimenPixelOffset(Integer.parseInt(sizeOrResId.replace("@", ""))));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultSize;
    }

    static String parseString(String textOrResId, int defaultRes) {
        try {
            if (textOrResId.startsWith("@")) {
                int textId = Integer.parseInt(textOrResId.replace("@", ""));
                return ResourceUtils.getStringById(textId);
            } else {
                return textOrResId;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A failed lookup, or null input that throws inside the try, also yields the default
        // resource's string.
        return ResourceUtils.getStringById(defaultRes);
    }

    static int parseSp(String sizeOrResId, int defaultSize) {
        try {
            if (sizeOrResId.endsWith("sp")) {
                // "14.0sp" gives 14. @ references resolve a dimension resource in pixels before
                // the conversion.
                return (int) Float.parseFloat(sizeOrResId.replace("sp", ""));
            } else if (sizeOrResId.startsWith("@")) {
                return DimensUtil.pxToSp(ResourceUtils.getDimenPixelOffset(Integer.parseInt(sizeOrResId.replace("@", ""))));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultSize;
    }

    static int computeScreenHeightDp() {
        DisplayMetrics dm = ResourceUtils.getResources().getDisplayMetrics();
        // Example: 1920 px at density 3.0 gives 640 dp.
        return (int) (dm.heightPixels / dm.density);
    }

    static String getResourceEntryName(int resId, String defaultRes) {
        try {
            // Resource id 0 or an unknown id makes the lookup throw, so defaultRes is returned.
            return ResourceUtils.getResources().getResourceEntryName(resId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultRes;
    }

    void parseAttributes(XmlResourceParser parser) {
        for (int i = 0, len = parser.getAttributeCount(); i < len; i++) {
            // getAttributeResourceValue yields 0 for values that are not references, so subclasses
            // see resId 0 for literals.
            applyAttribute(parser.getAttributeName(i),
                    parser.getAttributeValue(i), parser.getAttributeResourceValue(i, 0));
        }
    }

    /**
     * Called once per attribute of a matched view, so fallback logic in an implementation may run
     * repeatedly.
     */
    abstract void applyAttribute(String attrName, String attrValue, int resId);

    /**
     * Tells the parser whether a start tag with this id belongs to this holder.
     */
    abstract boolean matchesViewId(int viewId);
}
