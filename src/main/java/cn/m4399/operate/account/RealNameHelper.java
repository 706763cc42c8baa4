package cn.m4399.operate.account;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.support.AlResult;

/**
 * Helpers that classify account result codes.
 */
public class RealNameHelper {

    public static void finishLogin() {
        AccountLoginManager.getInstance().finishLogin();
    }

    /**
     * @param result Pending result.
     * @return True on failure or on codes 401, 402 and 403.
     */
    public static boolean needsRelogin(AlResult<AccountResult> result) {
        int code = result.code();
        // Any failed result counts, whatever its code.
        return !result.success() || code == 401 || code == 402 || code == 403;
    }

    /**
     * @param result Pending result.
     * @return True on codes 100, 200, 201 and 202.
     */
    public static boolean isAccountValid(AlResult<AccountResult> result) {
        int code = result.code();
        return code == 100 || code == 200 || code == 201 || code == 202;
    }

    /**
     * Narrower than isAccountValid: codes 201 and 202 are excluded.
     */
    public static boolean isOkCode(AlResult<AccountResult> result) {
        int code = result.code();
        return code == 100 || code == 200;
    }
}
