/*
 * Holds what the result page shows for a payment: the code, subject, icon, color and history
 * label, plus optional details, tip and inquiry URL. The constructor and withCode both use the
 * code to pick one row of resource ids. Code 41 takes BZ_MODE_RES and other codes index
 * STATUS_RES_TABLE. The with* setters return this, so calls chain on the one shared instance.
 * isPaid counts codes 0 and 2 as paid.
 */
package cn.m4399.operate.recharge.status;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResourceUtils;

import java.util.Locale;

public class PayStatus {
    // Resources for status code 41
    private static final int[] BZ_MODE_RES = new int[]{
            R.string.m4399_pay_status_bz_mode_subject, R.drawable.m4399_pay_status_success_ic,
            R.color.m4399_pay_status_success_color, R.string.m4399_pay_history_status_success
    };

    // Resources indexed by status code: subject, icon, color, history status
    private static final int[][] STATUS_RES_TABLE = new int[][]{
            {   // Status code 0
                    R.string.m4399_pay_status_success_subject,
                    R.drawable.m4399_pay_status_success_ic,
                    R.color.m4399_pay_status_success_color,
                    R.string.m4399_pay_history_status_success
            },
            {   // Status code 1
                    R.string.m4399_pay_status_cancelled_subject,
                    R.drawable.m4399_pay_status_failure_ic,
                    R.color.m4399_pay_status_failed_color,
                    R.string.m4399_pay_history_status_unfinished
            },
            {   // Status code 2
                    R.string.m4399_pay_status_processing_subject,
                    R.drawable.m4399_pay_status_processing_ic,
                    R.color.m4399_pay_status_processing_color,
                    R.string.m4399_pay_history_status_unfinished
            },
            {   // Status code 3
                    R.string.m4399_pay_status_failed_subject,
                    R.drawable.m4399_pay_status_failure_ic,
                    R.color.m4399_pay_status_failed_color,
                    R.string.m4399_pay_history_status_failed
            },
            {   // Status code 4
                R.string.m4399_pay_status_timeout_subject,
                    R.drawable.m4399_pay_status_failure_ic,
                    R.color.m4399_pay_status_failed_color,
                    R.string.m4399_pay_history_status_unfinished
            }
    };

    /**
     * These fields are public and changed in place by withCode and the setters; details and tip
     * stay null until set.
     */
    public int code;
    public String subject;
    public String details;
    public String tip;

    public int icon;
    public int color;

    public int historyStatus;

    private String inquiryUrl;

    /**
     * Code 41 is checked first because it lies outside the table. Codes below 0 or from 5 upward
     * fall back to row 3, so -1 or 256 shows as failed.
     */
    public PayStatus(int code) {
        this.code = code;

        int[] res;
        if (this.code == 41) {
            res = BZ_MODE_RES;
        } else {
            res = STATUS_RES_TABLE[this.code <= -1 || this.code >= STATUS_RES_TABLE.length ?
                    3 : this.code];
        }

        this.subject = ResourceUtils.getStringById(res[0]);
        this.icon = res[1];
        this.color = res[2];

        this.historyStatus = res[3];
    }

    /**
     * Repeats the constructor's lookup on the existing object. details and tip keep their old
     * values, so callers set them again when they change.
     */
    public PayStatus withCode(int code) {
        this.code = code;
        int[] res;
        if (this.code == 41) {
            res = BZ_MODE_RES;
        } else {
            res = STATUS_RES_TABLE[this.code <= -1 || this.code >= STATUS_RES_TABLE.length ?
                    3 : this.code];
        }

        this.subject = ResourceUtils.getStringById(res[0]);
        this.icon = res[1];
        this.color = res[2];

        this.historyStatus = res[3];

        return this;
    }

    public PayStatus withDetails(String details) {
        this.details = details;

        return this;
    }

    public PayStatus withDetailsRes(int id) {
        this.details = ResourceUtils.getStringById(id);

        return this;
    }

    public PayStatus withTip(String tip) {
        this.tip = tip;

        return this;
    }

    public PayStatus withTipRes(int id) {
        this.tip = ResourceUtils.getStringById(id);

        return this;
    }

    public void setInquiryUrl(String inquiryUrl) {
        this.inquiryUrl = inquiryUrl;
    }

    /**
     * Processing (2) counts as paid, while 41 and every other code do not.
     */
    public boolean isPaid() {
        switch (code) {
            case 0:
            case 2:
                return true;
            default:
                return false;
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "PayStatus{" +
                "code=" + code +
                ", subject='" + subject + '\'' +
                ", details='" + details + '\'' +
                ", tip='" + tip + '\'' +
                ", icon=" + icon +
                ", color=" + color +
                ", inquiryUrl='" + inquiryUrl + '\'' +
                '}';
    }

    /**
     * Get the url to inquiry pay result.
     *
     * @return inquiry url
     */
    public String getInquiryUrl() {
        // An explicit URL wins. Otherwise the URL is built from the current order's pay id: pay id
        // "P1" gives "...?ac=display&porder=P1".
        if (!TextUtils.isEmpty(inquiryUrl)) {
            return inquiryUrl;
        }

        String porder = RechargeManager.getInstance().getOrder().getPayId();

        return String.format(Locale.US, "%s?ac=display&porder=%s",
                "https://pay.vendor.example/sdk_pay_notify.php", porder);
    }
}
