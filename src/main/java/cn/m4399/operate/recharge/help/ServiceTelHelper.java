/*
 * Turns the service phone stored as serviceTel in the RechargeManager pay config into display text
 * and into a dial action. For display, each comma is replaced with the forwarding string. For
 * dialing, the raw number goes into a tel: URI sent with ACTION_DIAL, which opens the dialer with
 * the number filled in rather than placing the call.
 */
package cn.m4399.operate.recharge.help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResourceUtils;

/**
 * 客服电话：显示号码和拨打号码。
 */
public class ServiceTelHelper {

    /**
     * 获取用于显示的客服号码，号码中的 ',' 替换为转接提示文字。
     *
     * @return 用于显示的客服号码
     */
    public static String getServiceTelDisplay() {
        return getServiceNumber().replace(",", ResourceUtils.getStringById(R.string.m4399_pay_help_tel_forwarding));
    }

    public static void dialService(Activity activity) {
        String telUrl = String.format("tel:%s", getServiceNumber());
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl));
        ActivityUtils.startActivityWithTransition(activity, intent);
    }

    private static String getServiceNumber() {
        return RechargeManager.getInstance().getPayConfig().serviceTel;
    }
}
