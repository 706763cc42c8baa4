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

import org.json.JSONObject;

/**
 * Inquire pay task, configured with a {@link InquiryRule} which parses each inquiry response
 * into a result.
 */
public class RuleInquiry {
    /**
     * Not read anywhere in this class.
     */
    static final int RETRY_FLAG = 1;

    /**
     * Shared result for unknown, null or failed queries; code 2 keeps polling.
     */
    private static final AlResult<Void> PROCESSING_RESULT
            = new AlResult<>(2, true, R.string.m4399_pay_status_processing_details);

    private final AtomicInteger retriesLeft;
    private final String inquiryUrl;
    private final InquiryRule statRule;

    private final Handler handler;

    private Callback<Void> callback;
    private AlResult<Void> lastResult;

    public RuleInquiry(int timeout, String url, InquiryRule rule, Callback<Void> callback) {
        // The timeout is counted in polls, not seconds: each poll waits about one second, so a
        // timeout of 30 gives at most about 30 attempts.
        retriesLeft = new AtomicInteger(timeout);
        inquiryUrl = url;
        statRule = rule;
        Logger.logDebug("======> %s", toString());

        handler = new Handler(Looper.getMainLooper());

        this.callback = callback;
    }

    @NonNull
    @Override
    public String toString() {
        return "Inquiry{" +
                "mInquiryUrl='" + inquiryUrl + '\'' +
                ", mRule=" + statRule +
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

        // When retries run out, falls through to the final-result branch below, which always ends
        // with a callback.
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
                            // A rule may return null; it is treated as still processing.
                            if (result == null) {
                                result = PROCESSING_RESULT;
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            result = PROCESSING_RESULT;
                        }

                        lastResult = result;

                        // Succeeded or failed, inquiry will stop polling.
                        if (result.code() == 0 || result.code() == 3) {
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
                        // A slow request is interrupted and counts as a used retry.
                        future.cancel(true);
                        poll();
                    }
                }
            }, 1000L);
        } else {
            // No rest retries, stop polling and return a result derived from the last inquiry
            // result if any, or the default processing result.
            if (null == lastResult) {
                lastResult = PROCESSING_RESULT;
            } else if (lastResult.isNetworkError()) {
                // 最后一次查询网络异常，提示无网络连接
                lastResult = new AlResult<>(2, true,
                        R.string.m4399_network_error_no_connection);
            } else {
                // The last response was an ordinary pending one; the rule decides the final
                // message, e.g. timeout code 1 for UpstatOrderTimeoutRule.
                lastResult = statRule.getPendingResult();
            }
            callback.onResult(lastResult);
        }
    }

    int getRetriesLeft() {
        return retriesLeft.get();
    }

    private class QueryTask implements Callable<AlResult<Void>> {

        private final HttpClient request = HttpClient.create().url(inquiryUrl);

        @Override
        public AlResult<Void> call() {
            // Runs on the SDK executor, off the main thread.
            ApiResponse response = request.execute();
            if (response.code() == 0) {
                JSONObject json = response.json();
                // A reply with an unparsable body gives code 185, which keeps polling.
                return json != null ? statRule.parseResult(json)
                        : new AlResult<>(185, false,
                        R.string.m4399_pay_status_processing_details);
            }

            // Any non-zero transport code gives 188 and polling continues.
            return new AlResult<>(188, false,
                    R.string.m4399_pay_status_processing_details);
        }
    }

}
