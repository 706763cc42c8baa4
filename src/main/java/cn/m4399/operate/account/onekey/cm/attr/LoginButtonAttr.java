/*
 * Holds the login button's height, margins and background entry name, parsed from the matching
 * view of the login layout.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.support.annotation.NonNull;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ResourceUtils;

/**
 * 登录按钮属性
 */
class LoginButtonAttr extends ViewAttrParser {

    int height;
    int marginTop;
    int marginLeft;
    int marginRight;
    String background;

    @Override
    public boolean matchesViewId(int viewId) {
        return R.id.ct_account_login_btn == viewId;
    }

    @NonNull
    @Override
    public String toString() {
        return "$classname{" +
                "height=" + height +
                ", marginTop=" + marginTop +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", background='" + background + '\'' +
                '}';
    }

    @Override
    void applyAttribute(String attrName, String attrValue, int resId) {
        if ("background".equals(attrName)) {
            // Stores the resource entry name, not the id; an unresolvable reference falls back to
            // the named default.
            background = getResourceEntryName(resId, "ct_account_auth_login_btn_selector");
        } else if ("layout_height".equals(attrName)) {
            height = parseDip(attrValue, 42);
        } else if ("layout_marginLeft".equals(attrName)) {
            marginLeft = parseDip(attrValue, 20);
        } else if ("layout_marginRight".equals(attrName)) {
            marginRight = parseDip(attrValue, 20);
        } else if ("layout_marginTop".equals(attrName)) {
            // Example: on a screen 800 dp tall with layout_marginTop 20.0dip, marginTop = 200 + 20
            // + 48 = 268.
            int dip = parseDip(attrValue, ResourceUtils.getDimenPixelOffset(R.dimen.ct_margin_top_app_logo));
            marginTop = (screenHeightDp >> 2) + dip + 48;
        }

        // Re-checked after every attribute. Until layout_marginTop is seen, the fallback gives 200
        // + 84 = 284 on the same screen, and a later layout_marginTop replaces it.
        if (marginTop == 0) {
            marginTop = (screenHeightDp >> 2) + 84;
        }
    }
}
