/*
 * Fetches a title and page address for the complaint or feedback screen from a server endpoint,
 * then opens a dialog or hands the result to a callback. requestComplaintInfo shows a loading
 * dialog and sends the request type, device info and user state. It closes the loading dialog on
 * any reply, passes only successful replies to the caller and shows a toast for failures.
 * showReportDialog is one such caller: it opens a ReportViolationDialog with the SDK version added
 * to the returned address.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.extension.index.UrlUtils;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ComplaintHelper {

    /**
     * These values are sent as the "type" parameter. showReportDialog uses TYPE_COMPLAINT; the
     * feedback flow in CustomerServiceJs uses TYPE_COMPLAINT_ADD.
     */
    public static final String TYPE_COMPLAINT = "complaint";
    public static final String TYPE_COMPLAINT_ADD = "complaintAdd";

    // ----  包含游戏URL的API接口 ---- //
    private static final String GAME_URL_API = "https://sdk-api.example/openapiv2/game-geturl.html";

    public static void showReportDialog(final Activity act, final Map<String, String> map) {
        ComplaintHelper.requestComplaintInfo(act, ComplaintHelper.TYPE_COMPLAINT, new Callback<ComplaintHelper.ComplaintInfo>() {
            @Override
            public void onResult(AlResult<ComplaintHelper.ComplaintInfo> result) {
                final ComplaintHelper.ComplaintInfo info = result.data();
                // A successful reply that carries no data shows nothing.
                if (info == null) return;
                new ReportViolationDialog(act, map, info.title, UrlUtils.appendQueryParam(
                        info.url,
                        "sdk_version=" + SdkProvider.getVersion()
                )).show();
            }
        });
    }

    /**
     * 请求举报URL
     */
    public static void requestComplaintInfo(final Activity act, String feedback, final Callback<ComplaintHelper.ComplaintInfo> callback) {
        final ProgressDialog progressDialog = new ProgressDialog(act, R.string.m4399_ope_loading);
        progressDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("type", feedback);
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", SdkProvider.getInstance().getUser().state);
        // top_bar is always sent as "1".
        params.put("top_bar", "1");
        HttpClient.create()
                .url(GAME_URL_API)
                .params(params)
                .request(ComplaintHelper.ComplaintInfo.class, new Callback<ComplaintHelper.ComplaintInfo>() {
                    @Override
                    public void onResult(AlResult<ComplaintInfo> result) {
                        // The dialog is dismissed before the success check, so it closes on both
                        // success and failure.
                        progressDialog.dismiss();
                        if (result.success()) {
                            callback.onResult(result);
                        } else {
                            ActivityUtils.showToast(result.message());
                        }
                    }
                });
    }

    public static class ComplaintInfo implements ResponseParser {
        public String title, url;

        @Override
        public boolean isSuccess(int statusCode, JSONObject js) {
            // Success depends only on the JSON "code" field being 200; the HTTP status code is
            // ignored.
            return js.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject js) {
            // Missing fields become empty strings rather than null.
            title = js.optString("title", "");
            url = js.optString("url", "");
        }
    }
}
