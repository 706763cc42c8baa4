/*
 * Starts a WeChat payment by opening a payment link in the WeChat app, and reports a failed start
 * through the callback as a PayStatus. checkInstalled refuses payment when WeChat is not
 * installed. After a successful start it sets the launched flag, records the launch time and moves
 * to state 2.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Sdk;

/**
 * 微信支付。
 */
public abstract class WechatPayProcessor extends PayProcessor {
    protected static final String schemePrefix = "weixin://";
    protected boolean launched;

    protected final void launchWechat(FragmentActivity activity, String wxHref, Callback<PayStatus> cb) {
        // Built outside the try so the catch can pass it to reportError.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Pinning the package limits the view intent to WeChat, so if it cannot be started,
            // startActivity throws and the catch reports the failure.
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(wxHref));
            // Start wechat.
            activity.startActivity(intent);
            Sdk.Options options = Sdk.getOptions();
            // Transition animations come from the SDK's options, not from fixed values.
            activity.overridePendingTransition(options.startEnterAnim, options.startExitAnim);
            
            // Reached only after startActivity returns, so a failed start leaves launched,
            // launchTime and the state unchanged.
            launched = true;
            launchTime = System.currentTimeMillis();
            setState(2);
        } catch (Exception e) {

            // Failure is reported with result code 3 and the launch-error message, then logged
            // with the intent for diagnosis.
            cb.onResult(toStatus(
                    new AlResult(3, false, R.string.m4399_pay_impl_wechat_error_launch_wechat)));

            reportError(e, intent, "pay.third.wechat.launch_app");
        }
    }

    @Override
    protected AlResult<Void> checkInstalled(String url) {
        if (!AppChecker.isWechatInstalled()) {
            // Uses code 3 as the launch failure does, but with the not-installed message.
            return new AlResult<>(3, false, R.string.m4399_pay_impl_wechat_error_not_installed);
        }
        return AlResult.OK;
    }

}
