/*
 * Holds the masked phone number's text size and color, parsed from the matching view in the login
 * layout, plus a top margin fixed at a quarter of the screen height in dp.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.graphics.Color;
import android.support.annotation.NonNull;

import cn.m4399.operate.R;

/**
 * 脱敏手机号配置属性
 */
final class InsensitivePhoneAttr extends ViewAttrParser {

    int textSize;
    int textColor;
    /**
     * Computed once per instance from the static screen height, e.g. 640 dp >> 2 = 160.
     */
    final int marginTop = screenHeightDp >> 2;

    @Override
    public boolean matchesViewId(int viewId) {
        return R.id.ct_account_insensitive_phone == viewId;
    }

    @NonNull
    @Override
    public String toString() {
        return "$classname{" +
                "textSize=" + textSize +
                ", textColor=" + textColor +
                ", marginTop=" + marginTop +
                '}';
    }

    @Override
    void applyAttribute(String attrName, String attrValue, int resId) {
        if ("textSize".equals(attrName)) {
            textSize = parseSp(attrValue, 20);
        } else if ("textColor".equals(attrName)) {
            textColor = parseColor(attrValue, Color.BLACK);
        }
    }
}
