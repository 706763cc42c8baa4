package cn.m4399.operate.recharge.inquire;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Inquire pay task by order id, and give back the current pay status with a message
 * describing what's happened.
 *
 * While the payment is still in process, the processing result is given back.
 */
public class UrlInquiry {
    /**
     * Not read anywhere in this class.
     */
    static final int RETRY_FLAG = 1;

    private static final String STAT_URL_PREFIX = "https://billing.example/v3/netpay/ministat?porder=";

    private static final AlResult<Void> PROCESSING_RESULT
            = new AlResult<>(2, true, R.string.m4399_pay_status_processing_details);

    private final AtomicInteger retriesLeft;
    private final String inquiryUrl;

    private final Handler handler;

    private Callback<Void> callback;
    private AlResult<Void> lastResult;

    public UrlInquiry(int timeout, String porder, Callback<Void> callback) {
        retriesLeft = new AtomicInteger(timeout);
        // The order id is appended unencoded to a fixed status URL.
        inquiryUrl = STAT_URL_PREFIX + porder;
        Logger.logDebug("======> %s", toString());

        handler = new Handler(Looper.getMainLooper());

        this.callback = callback;
    }

    @NonNull
    @Override
    public String toString() {
        return "Inquiry{" +
                "mInquiryUrl='" + inquiryUrl + '\'' +
                ", mTimeout=" + retriesLeft +
                '}';
    }

    /**
     * Making a query whether this payment is completed, canceled or an exception happens.
     * Callback the result or if no result for the specified timeout interval, a specialized
     * message will committed.
     */
    public void poll() {
        final QueryTask task = new QueryTask();
        final FutureTask<AlResult<Void>> future = new FutureTask<>(task);

        // Same loop as RuleInquiry, but the final result comes from no rule.
        if (retriesLeft.get() > 0) {
            // If there are rest retries, polling it continually.
            retriesLeft.addAndGet(-1);
            Sdk.getExecutor().execute(future);

            // Wait for result or timeout
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (future.isDone()) {
                        AlResult<Void> result;
                        try {
                            result = future.get();
                            if (result == null) {
                                result = PROCESSING_RESULT;
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            result = PROCESSING_RESULT;
                        }

                        lastResult = result;

                        // Completed or cancelled or failed, inquiry will stop polling.
                        if (result.code() == 0
                                || result.code() == 3
                                || result.code() == 1) {
                            callback.onResult(result);
                            // We won't poll anymore, drop the callback.
                            callback = new Callback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> result) {
                                }
                            };
                        } else {
                            poll();
                        }
                    } else {
                        future.cancel(true);
                        poll();
                    }
                }
            }, 1000L);
        } else {
            // No rest retries, stop polling and return the processing result, or the
            // network error result if the last inquiry failed on network.
            if (null == lastResult) {
                lastResult = PROCESSING_RESULT;
            } else if (lastResult.isNetworkError()) {
                // 最后一次查询网络异常，提示无网络连接
                lastResult = new AlResult<>(2, true,
                        R.string.m4399_network_error_no_connection);
            } else {
                // With no rule, a timeout without a network error always ends as processing.
                lastResult = PROCESSING_RESULT;
            }
            callback.onResult(lastResult);
        }
    }

    private class QueryTask implements Callable<AlResult<Void>> {
        /**
         * The reply body is compared whole to these strings; any other body, including one with
         * whitespace, is read as processing.
         */
        private static final String STAT_PROCESSING = "0";
        private static final String STAT_SUCCESS = "1";
        private static final String STAT_CANCELLED = "3";

        private final HttpClient request = HttpClient.create().url(inquiryUrl);

        @Override
        public AlResult<Void> call() {
            ApiResponse response = request.execute();
            // Logs the full response body on every poll.
            Logger.logDebug("---------: %s, %s", String.valueOf(response), String.valueOf(response.text()));
            if (response.code() == 0) {
                return parseResult(response);
            }

            // A non-zero transport code keeps polling, reported as processing.
            return new AlResult<>(188, false,
                    R.string.m4399_pay_status_processing_details);
        }

        private AlResult<Void> parseResult(@NonNull ApiResponse response) {
            String stat = response.text();
            if (STAT_PROCESSING.equals(stat)) {
                return PROCESSING_RESULT;
            }

            if (STAT_SUCCESS.equals(stat)) {
                return new AlResult<>(0, true, R.string.m4399_pay_status_success_details);
            }

            if (STAT_CANCELLED.equals(stat)) {
                // Cancelled maps to code 1, which the poll loop treats as final.
                return new AlResult<>(1, false, R.string.m4399_pay_status_cancelled_details);
            }

            return PROCESSING_RESULT;
        }
    }
}
