/*
 * Checks a recharge request before it is sent. validate runs the checks in a fixed order and stops
 * at the first one that fails, so only one failure is reported. Each failing check reports itself
 * through RechargeManager.onRechargeResult, which ends the pending recharge. An invalid user gets
 * code 7 and every other failure gets code 5.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.GameUnionInfo;
import cn.m4399.operate.Order;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResourceUtils;

class OrderValidator {
    /**
     * Inclusive bounds on the amount in yuan: 1 and 50000 pass, while 0 and 50001 fail.
     */
    private static final int MIN_MONEY = 1;
    private static final int MAX_MONEY = 50000;

    boolean validate(Order order, GameUnionInfo info, Activity activity) {
        return checkActivity(activity) &&
                checkPayConfig(info) &&
                checkUserValid() &&
                checkOrder(order) &&
                checkInitialized();
    }

    private boolean checkActivity(Activity activity) {
        // A dead activity is reported with a plain message rather than a string resource.
        if (!AppChecker.isActivityAlive(activity)) {
            failWithMessage("Activity invalid, ignore recharge call this time");
            return false;
        }
        return true;
    }

    private boolean checkPayConfig(GameUnionInfo userModel) {
        // A null config and a broken one both fail with the pay-config error.
        if (null == userModel || userModel.isBroken()) {
            failWithResId(R.string.m4399_ope_init_pay_config_error);
            return false;
        }
        return true;
    }

    private boolean checkUserValid() {
        if (!SdkProvider.getInstance().getUser().isValid()) {
            RechargeManager.getInstance().onRechargeResult(
                    new AlResult<Void>(7, false, R.string.m4399_ope_user_invalid));
            return false;
        }
        return true;
    }

    private boolean checkOrder(Order order) {
        // 透传信息
        String mark = order.mark();
        // 透传信息的字符长度+字符集合判定
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            //透传信息长度过长
            failWithMessage(ResourceUtils.getStringById(R.string.m4399_pay_error_mark_length_exceed));
            return false;
        }

        // Every mark character must appear in Order.MARK_CHARSETS. The first character that does
        // not is named in the failure message, and the loop stops there.
        for (int i = 0; i < mark.length(); i++) {
            char single = mark.charAt(i);
            if (Order.MARK_CHARSETS.indexOf(single) == -1) {
                //透传信息不是指定的字符集合
                failWithMessage(ResourceUtils.formatStringById(
                        R.string.m4399_pay_error_mark_contains_illegal_char, single));
                return false;
            }
        }

        // 人民币元为单位的支付金额
        int rmb = order.money();
        if (rmb < MIN_MONEY || rmb > MAX_MONEY) {
            //支付金额超出限制
            failWithResId(R.string.m4399_pay_error_money_exceed_limit);
            return false;
        }

        // 商品名称
        String product = order.commodity();
        // Each character counts as two, so up to 32 characters pass: 32 gives 64, while 33 gives
        // 66 and fails. A null or empty name skips the check.
        if (!TextUtils.isEmpty(product) && product.length() * 2 > 64) {
            //商品名称长度超过限制
            failWithResId(R.string.m4399_pay_error_commodity_length_exceed);
            return false;
        }

        return true;
    }

    private boolean checkInitialized() {
        // Runs last, so a missing SDK context is reported only when every earlier check has
        // passed.
        if (!SdkProvider.getInstance().isContextReady()) {
            failWithResId(R.string.m4399_login_error_not_init);
            return false;
        }
        return true;
    }

    private void failWithResId(int resId) {
        RechargeManager.getInstance().onRechargeResult(
                new AlResult<Void>(5, false, resId)
        );
    }

    private void failWithMessage(String message) {
        RechargeManager.getInstance().onRechargeResult(
                new AlResult<Void>(5, false, message)
        );
    }
}
