/*
 * Opens a titled web page through launch and fixes its orientation from a marker in the URL. show
 * works out the orientation, strips the marker and keeps the value in a static field that
 * onViewCreated later applies. So show must run before the page's view is made, and a second show
 * before then replaces the first value.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.support.app.NavBar;

/**
 * Titled web page whose orientation the URL may give: a marker "&KEY=landscape" or
 * "&KEY=portrait" is stripped before loading, otherwise the game's orientation is kept.
 */
public class HtmlOrientation extends BaseCornerFragment {
    private static int orientation;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        applyOrientation(orientation);
        super.onViewCreated(view, savedInstanceState);
        new NavBar(findView(R.id.m4399_ope_id_ll_container))
                .addTool(R.layout.m4399_ope_extension_nav_tools_single_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeUserCenter();
                    }
                });
    }

    public static void show(Activity activity, CharSequence title, String url, String key) {
        orientation = OperateCenter.getInstance().getConfig().getOrientation();
        // Only a marker preceded by "&" matches, and landscape is tested first. Example with key
        // "o": "p?a=1&o=portrait&b=2" becomes "p?a=1&b=2" with orientation 1, while "p?o=portrait"
        // is left as it is and keeps the game's orientation.
        if (url.contains("&" + key + "=landscape")) {
            url = url.replace("&" + key + "=landscape", "");
            orientation = 0;
        } else if (url.contains("&" + key + "=portrait")) {
            url = url.replace("&" + key + "=portrait", "");
            orientation = 1;
        }
        launch(activity, HtmlOrientation.class, 0, R.style.m4399_Operate_Theme_Activity_Translucent,
                null == title ? null : title.toString(), url);
    }
}
