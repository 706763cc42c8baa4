/*
 * Backs a ViewPager with a growing list of CouponItem values, each parsed from JSON. Each page is
 * inflated fresh when the pager asks for it and removed when the pager destroys it.
 */
package cn.m4399.operate.coupon;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Sdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per VIP coupon: quota, name and description.
 */
public class VipCouponPagerAdapter extends PagerAdapter {
    private final List<CouponItem> coupons = new ArrayList<>();

    public void addCoupon(CouponItem item) {
        coupons.add(item);
        // Every add notifies the pager, so its count updates at once.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        CouponItem item = coupons.get(position);
        // Inflated without the container and attached by the addView below.
        View page = Sdk.inflateView(R.layout.m4399_ope_vip_coupon_page);
        ((TextView) page.findViewById(R.id.m4399_ope_id_tv_coupon_quota)).setText(item.quota);
        ((TextView) page.findViewById(R.id.m4399_ope_id_tv_coupon_name)).setText(item.name);
        ((TextView) page.findViewById(R.id.m4399_ope_id_tv_coupon_desc)).setText(item.desc);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view that instantiateItem returned.
        container.removeView((View) object);
    }

    public static class CouponItem {
        final String quota;
        final String name;
        final String desc;

        public CouponItem(JSONObject json) {
            // Missing keys give empty strings, so the text views never get null.
            quota = json.optString("quota");
            name = json.optString("name");
            desc = json.optString("desc");
        }
    }
}
