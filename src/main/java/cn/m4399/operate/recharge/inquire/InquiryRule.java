package cn.m4399.operate.recharge.inquire;

import android.support.annotation.NonNull;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

/**
 * Public interface for inquiry rules, to parse the inquiry result and choose the special
 * message to notify the gamer what this inquiry has happened.
 */
public interface InquiryRule {
    /**
     * Reply fields shared by every rule; a missing stat reads as error, a missing order_stat as
     * unpaid, a missing upstat as 0.
     */
    String KEY_STAT = "stat";
    String VALUE_SUCCESS = "success";
    String VALUE_ERROR = "error";
    String KEY_ORDER_STAT = "order_stat";
    String ORDER_STAT_PAID = "1";
    String ORDER_STAT_UNPAID = "0";
    String KEY_UPSTAT = "upstat";
    int UPSTAT_DONE = 1;

    /**
     * Code 0 ends polling as success; code 2 in PENDING_RESULT keeps polling.
     */
    AlResult<Void> SUCCESS_RESULT = new AlResult<>(0, true,
            R.string.m4399_pay_status_success_details);
    AlResult<Void> PENDING_RESULT = new AlResult<>(2, true,
            R.string.m4399_pay_status_processing_details);

    /**
     * Must return 0 or 3 to stop polling; any other code means query again.
     */
    AlResult<Void> parseResult(@NonNull JSONObject resp);

    /**
     * Final result reported when retries run out without a network error.
     */
    AlResult<Void> getPendingResult();
}
