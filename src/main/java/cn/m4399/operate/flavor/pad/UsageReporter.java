/*
 * Sends one play report to the URL the game center handed back; setReportUrl and setUserId must be
 * called before startReporting.
 */
package cn.m4399.operate.flavor.pad;

import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Tells the report url the game center gave that its player started the bought game.
 */
class UsageReporter {
    private String reportUrl;
    private String userId;

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void startReporting(Context context) {
        // With an empty or null report URL nothing is sent.
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }
        HttpClient.create().url(reportUrl)
                .param("uid", userId)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("package_name", context == null ? "" : context.getPackageName())
                .request(new Callback<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // The answer is only logged: a failed report is not retried and the caller
                        // is never told.
                        Logger.logDebug("Usage reported: %s", result);
                    }
                });
    }
}
