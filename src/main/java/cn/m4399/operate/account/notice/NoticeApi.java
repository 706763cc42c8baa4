/*
 * Wraps the two notice endpoints. fetchNotice sends the device info and the user state, then hands
 * the NoticeInfo type and the caller's callback to HttpClient.request. reportNoticeClosed sends
 * the same fields plus the notice id on a new thread and ignores the response. NoticeInfo decides
 * whether a response counts as success and holds the id, title and content.
 */
package cn.m4399.operate.account.notice;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 公告相关API接口
 */
class NoticeApi {

    private static final String closeNoticeUrl = "https://m.service.example/openapiv2/complaint-closeNotice.html";
    private static final String noticeUrl = "https://m.service.example/openapiv2/complaint-notice.html";

    /**
     * Fire-and-forget: each call starts a fresh thread, nothing is retried, and the result of
     * execute is discarded. The device and user values are read on that new thread.
     */
    static void reportNoticeClosed(final int noticeId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
                params.put("state", SdkProvider.getInstance().getUser().state);
                params.put("nid", String.valueOf(noticeId));
                HttpClient.create().url(closeNoticeUrl).params(params).execute();
            }
        }).start();
    }

    /**
     * Reads the user state on the calling thread, so SdkProvider must already hold a user when
     * this is called.
     */
    static void fetchNotice(Callback<NoticeInfo> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", SdkProvider.getInstance().getUser().state);

        HttpClient.create().url(noticeUrl)
                .params(params)
                .request(NoticeInfo.class, callback);
    }

    static class NoticeInfo implements ResponseParser {

        int id;
        String title;
        String content;

        /**
         * Success needs both a JSON code of 200 and a non-null result member. The code argument
         * passed in is not consulted.
         */
        @Override
        public boolean isSuccess(int code, JSONObject data) {
            return data.optInt("code") == 200
                    && !data.isNull("result");
        }

        @Override
        public void parse(JSONObject data) {
            id = data.optInt("id");
            title = data.optString("title");
            content = data.optString("content");
        }
    }


}
