/*
 * Supplies a builder preset to this fragment class. show opens the customer service fragment
 * inside OperateActivity and records the orientation that page should take in a static field.
 */
package cn.m4399.operate.component;

import android.app.Activity;

import org.json.JSONObject;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Full-screen web page; its builder opens this page unless another fragment is given.
 */
public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {
    /**
     * Orientation ("port" or "land") the customer service page takes, from the config of the
     * last {@link #show}.
     */
    public static String orientation;

    /**
     * The returned builder's fragment can still be swapped by calling fragment again, as show
     * does.
     */
    public static FragmentBuilder builder() {
        return HtmlFragment.builder().fragment(HtmlFullScreenFragment54.class);
    }

    /**
     * Opens the customer service page of the url; the config may give its orientation.
     */
    public void show(Activity activity, String url, JSONObject config) {
        // Written before the page starts, so the page can read it. A config without orientation
        // gives an empty string, and a null config gives null.
        orientation = null == config ? null : config.optString("orientation");
        // Although show is an instance method, it uses no instance state.
        builder().fragment(CustomerServiceFragment54.class)
                .title(R.string.m4399_ope_index_customer_service_web_title)
                .url(url)
                .start(activity, OperateActivity.class);
    }
}
