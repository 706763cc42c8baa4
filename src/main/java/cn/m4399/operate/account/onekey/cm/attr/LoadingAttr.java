/*
 * Holds the drawable resource for the loading icon, taken from the src attribute of the matching
 * view, with a built-in icon as fallback.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.R;

/**
 * 加载动效图标
 */
class LoadingAttr extends ViewAttrParser {

    int imageResId;

    @Override
    boolean matchesViewId(int viewId) {
        return R.id.ct_account_login_loading == viewId;
    }

    @Override
    void applyAttribute(String attrName, String attrValue, int resId) {
        if ("src".equals(attrName)) {
            imageResId = resId;
        }

        // Runs after every attribute, so a view without src still ends up with the built-in icon
        // once any of its attributes is seen.
        if (imageResId == 0) {
            imageResId = R.drawable.ct_account_login_loading_icon;
        }
    }
}
