/*
 * Holds the privacy checkbox's size and the drawable entry names for its two states. The state
 * drawables are read from the selector XML that the button attribute points to.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.support.annotation.NonNull;

import cn.m4399.operate.R;

/**
 * 协议多选框属性
 */
final class PrivacyCheckBoxAttr extends ViewAttrParser {

    int width;
    int height;
    String imgUnchecked;
    String imgChecked;

    @Override
    boolean matchesViewId(int viewId) {
        return R.id.ct_auth_privacy_checkbox == viewId;
    }

    @NonNull
    @Override
    public String toString() {
        return "PrivacyCheckBox{" +
                "width=" + width +
                ", height=" + height +
                ", imgUnchecked='" + imgUnchecked + '\'' +
                ", imgChecked='" + imgChecked + '\'' +
                '}';
    }

    @Override
    void applyAttribute(String attrName, String attrValue, int resId) {
        if ("layout_width".equals(attrName)) {
            width = parseDip(attrValue, 14);
        } else if ("layout_height".equals(attrName)) {
            height = parseDip(attrValue, 14);
        } else if ("button".equals(attrName)) {
            // The button value's resource id is parsed as a selector; if parsing throws, both
            // names revert to the built-in defaults.
            CheckBoxDrawableParser drawableParser = new CheckBoxDrawableParser();
            drawableParser.parseDrawables(resId, "ct_account_auth_privacy_uncheck",
                    "ct_account_auth_privacy_checked");
            // Copied after parsing; a state with no matching selector item yields null here.
            imgUnchecked = drawableParser.uncheckedDrawable;
            imgChecked = drawableParser.checkedDrawable;
        }
    }
}
