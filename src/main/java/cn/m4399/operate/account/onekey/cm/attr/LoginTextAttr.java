/*
 * Holds the login label's margins, text, size and color, read from the matching view. CmUiBuilder
 * adds these margins to the button's and uses the text, size and color for the button caption.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.graphics.Color;
import android.support.annotation.NonNull;

import cn.m4399.operate.R;

/**
 * 登录文案属性
 */
final class LoginTextAttr extends ViewAttrParser {

    int marginLeft;
    int marginRight;
    String text;
    int textSize;
    int textColor;

    @Override
    public boolean matchesViewId(int viewId) {
        return R.id.ct_account_login_text == viewId;
    }

    @NonNull
    @Override
    public String toString() {
        return "$classname{" +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", text='" + text + '\'' +
                ", textColor=" + textColor +
                '}';
    }

    @Override
    void applyAttribute(String attrName, String attrValue, int resId) {
        if ("layout_marginLeft".equals(attrName)) {
            // Defaults such as 10 apply only when the attribute is present but its value cannot be
            // parsed; an absent attribute leaves the field at 0.
            marginLeft = parseDip(attrValue, 10);
        } else if ("layout_marginRight".equals(attrName)) {
            marginRight = parseDip(attrValue, 10);
        } else if ("text".equals(attrName)) {
            // A literal value is used as it is, an @id value is looked up, and a failure falls
            // back to the built-in login label.
            text = parseString(attrValue, R.string.ct_account_label_login_one_tap);
        } else if ("textSize".equals(attrName)) {
            textSize = parseSp(attrValue, 16);
        } else if ("textColor".equals(attrName)) {
            textColor = parseColor(attrValue, Color.WHITE);
        }
    }
}
