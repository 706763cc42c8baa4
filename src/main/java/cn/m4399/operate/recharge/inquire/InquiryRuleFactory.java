/*
 * Maps a pay channel code to the InquiryRule class that reads that channel's inquiry JSON, and
 * creates a new instance for each request. Every rule reads stat, upstat and order_stat with
 * fallbacks, so a missing field counts as error, not done, and unpaid respectively. parseResult
 * returns the shared SUCCESS_RESULT, or PENDING_RESULT to keep polling, or a code 3 result built
 * from parseErrorMessage. RuleInquiry ends polling on code 0 or 3. getPendingResult supplies what
 * RuleInquiry reports once retries run out after a non-network answer. Unknown codes give null,
 * and InquiryFragment then offers no inquiry.
 */
package cn.m4399.operate.recharge.inquire;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.ResourceUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Keys are channel codes as strings, and several codes share one rule class. A code missing from
 * RULES_BY_CODE makes createRule return null rather than falling back to the "0" rule.
 */
public class InquiryRuleFactory {
    // 渠道的查询策略，相同的查询策略可共享
    private static final Map<String, Class<? extends InquiryRule>> RULES_BY_CODE
            = new ChainedMap<String, Class<? extends InquiryRule>>()
            // 默认策略
            .chain("0", DefaultRule.class)
            .chain("39", UpstatOrderTimeoutRule.class)
            .chain("54", UpstatOrderTimeoutRule.class)
            .chain("55", UpstatOrderRetryRule.class)
            .chain("77", UpstatOrderRule.class)
            .chain("126", UpstatOrderRule.class)
            .chain("136", UpstatOrderRule.class)
            .chain("222", OrderStatRule.class)
            .chain("160", OrderStatRule.class)
            .chain("161", UpstatRule.class)
            .chain("162", UpstatRule.class)
            .chain("163", UpstatRule.class);

    /**
     * Joins msg and error_msg, each defaulting to empty. For example, msg "a" with no error_msg
     * yields "a". The unknown-failure text is used only when the joined string is empty or exactly
     * "null", for example when msg is JSON null and error_msg is absent.
     */
    private static String parseErrorMessage(JSONObject json) {
        String error = json.optString("msg", "")
                + json.optString("error_msg", "");
        if (TextUtils.isEmpty(error) || error.equals("null")) {
            error = ResourceUtils.getStringById(R.string.m4399_pay_status_failed_details_unknown);
        }
        return error;
    }

    /**
     * Looks up the class for the code and instantiates it through FragmentFactory.newInstance,
     * casting the result to InquiryRule. No instance is cached, so each call gets its own rule
     * object.
     */
    @Nullable
    public static InquiryRule createRule(String code) {
        Class<? extends InquiryRule> clazz = RULES_BY_CODE.get(code);
        if (clazz != null) {
            return (InquiryRule) FragmentFactory.newInstance(clazz);
        }
        return null;
    }

    /**
     * stat 不为 success 时判定失败；upstat 为 1 且 order_stat 为 1 时成功，否则继续查询。对应渠道码：161、162、163。
     */
    static class UpstatRule implements InquiryRule {
        /**
         * Any stat other than success fails at once, and an absent stat defaults to error and
         * fails too. Paid requires both upstat 1 and order_stat "1". For example, stat success
         * with upstat 1 and order_stat "0" stays pending and never fails.
         */
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject json) {
            if (!InquiryRule.VALUE_SUCCESS.equals(json.optString(InquiryRule.KEY_STAT, InquiryRule.VALUE_ERROR))) {
                return new AlResult<>(3, false, parseErrorMessage(json));
            }

            if (InquiryRule.UPSTAT_DONE == json.optInt(InquiryRule.KEY_UPSTAT, 0)
                    && ORDER_STAT_PAID.equals(json.optString(InquiryRule.KEY_ORDER_STAT, InquiryRule.ORDER_STAT_UNPAID))) {
                return SUCCESS_RESULT;
            }

            return PENDING_RESULT;
        }

        @Override
        public AlResult<Void> getPendingResult() {
            return PENDING_RESULT;
        }
    }

    /**
     * stat 为 success 时根据 order_stat 判定成功或失败，否则继续查询。对应渠道码：222、160。
     */
    static class OrderStatRule implements InquiryRule {
        /**
         * upstat is ignored. A stat other than success keeps polling. A stat of success fails
         * unless order_stat is "1", so stat success with order_stat "0" returns code 3.
         */
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject json) {
            if (!InquiryRule.VALUE_SUCCESS.equals(json.optString(InquiryRule.KEY_STAT, InquiryRule.VALUE_ERROR))) {
                return PENDING_RESULT;
            }

            if (ORDER_STAT_PAID.equals(json.optString(InquiryRule.KEY_ORDER_STAT, ORDER_STAT_UNPAID))) {
                return SUCCESS_RESULT;
            }

            return new AlResult<>(3, false, parseErrorMessage(json));
        }

        @Override
        public AlResult<Void> getPendingResult() {
            return PENDING_RESULT;
        }
    }

    /**
     * stat 为 success 且 upstat 为 1 时根据 order_stat 判定成功或失败，否则继续查询。
     * 渠道码：77、126、136。
     */
    static class UpstatOrderRule implements InquiryRule {
        /**
         * Three gates are checked in order: stat must be success and upstat must be 1, otherwise
         * the rule keeps polling, and then order_stat decides between success and failure. For
         * example, stat success with upstat 0 and order_stat "1" is still pending.
         */
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject json) {
            if (!InquiryRule.VALUE_SUCCESS.equals(json.optString(InquiryRule.KEY_STAT, InquiryRule.VALUE_ERROR))) {
                return PENDING_RESULT;
            }

            if (UPSTAT_DONE != json.optInt(InquiryRule.KEY_UPSTAT, 0)) {
                return PENDING_RESULT;
            }

            if (InquiryRule.ORDER_STAT_PAID.equals(
                    json.optString(InquiryRule.KEY_ORDER_STAT, InquiryRule.ORDER_STAT_UNPAID))) {
                return SUCCESS_RESULT;
            }

            return new AlResult<>(3, false, parseErrorMessage(json));
        }

        @Override
        public AlResult<Void> getPendingResult() {
            return PENDING_RESULT;
        }
    }

    /**
     * stat 为 success 且 upstat 为 1 时根据 order_stat 判定成功或失败，否则继续查询。对应渠道码：55
     */
    static class UpstatOrderRetryRule implements InquiryRule {
        /**
         * Uses the same decision sequence as UpstatOrderRule, with the same pending result when
         * retries run out.
         */
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject json) {
            if (!InquiryRule.VALUE_SUCCESS.equals(json.optString(InquiryRule.KEY_STAT, InquiryRule.VALUE_ERROR))) {
                return PENDING_RESULT;
            }

            if (InquiryRule.UPSTAT_DONE != json.optInt(InquiryRule.KEY_UPSTAT, 0)) {
                return PENDING_RESULT;
            }

            if (ORDER_STAT_PAID.equals(json.optString(InquiryRule.KEY_ORDER_STAT, InquiryRule.ORDER_STAT_UNPAID))) {
                return SUCCESS_RESULT;
            }

            return new AlResult<>(3, false, parseErrorMessage(json));
        }

        @Override
        public AlResult<Void> getPendingResult() {
            return PENDING_RESULT;
        }
    }

    /**
     * 根据 upstat 和 order_stat 的规则查询，在重试次数内，继续查询；超出查询次数依然没有结果，则显示超时。
     * 渠道码：39、54。
     */
    static class UpstatOrderTimeoutRule implements InquiryRule {
        /**
         * Parses responses exactly like UpstatOrderRule. The only difference is getPendingResult
         * below.
         */
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject json) {
            if (!InquiryRule.VALUE_SUCCESS.equals(json.optString(InquiryRule.KEY_STAT, InquiryRule.VALUE_ERROR))) {
                return PENDING_RESULT;
            }

            if (InquiryRule.UPSTAT_DONE != json.optInt(InquiryRule.KEY_UPSTAT, 0)) {
                return PENDING_RESULT;
            }

            if (InquiryRule.ORDER_STAT_PAID.equals(
                    json.optString(InquiryRule.KEY_ORDER_STAT, InquiryRule.ORDER_STAT_UNPAID))) {
                return SUCCESS_RESULT;
            }

            return new AlResult<>(3, false, parseErrorMessage(json));
        }

        /**
         * Builds a new code 1 timeout result instead of the shared pending one. RuleInquiry
         * reports it when retries are exhausted and the last inquiry was not a network error.
         */
        @Override
        public AlResult<Void> getPendingResult() {
            return new AlResult<>(1, false, R.string.m4399_pay_status_timeout_details);
        }
    }

    /**
     * 默认的查询规则：stat 为 success 时根据 order_stat 判定成功或失败，stat 为 error 时判定失败，否则继续查询。
     * 渠道码为 0。
     */
    static class DefaultRule implements InquiryRule {
        /**
         * Splits three ways on stat. A stat of success is settled by order_stat, and a stat of
         * error fails. Any other value, such as "processing", keeps polling.
         */
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject json) {
            if (InquiryRule.VALUE_SUCCESS.equals(json.optString(InquiryRule.KEY_STAT, InquiryRule.VALUE_ERROR))) {
                if (ORDER_STAT_PAID.equals(json.optString(InquiryRule.KEY_ORDER_STAT, InquiryRule.ORDER_STAT_UNPAID))) {
                    return SUCCESS_RESULT;
                } else {
                    return new AlResult<>(3, false, parseErrorMessage(json));
                }
            }

            // Reads stat again with the same error fallback, so a response that has no stat at all
            // reaches this branch and fails.
            if (InquiryRule.VALUE_ERROR.equals(json.optString(InquiryRule.KEY_STAT, InquiryRule.VALUE_ERROR))) {
                return new AlResult<>(3, false, parseErrorMessage(json));
            }

            return PENDING_RESULT;
        }

        @Override
        public AlResult<Void> getPendingResult() {
            return PENDING_RESULT;
        }
    }
}
