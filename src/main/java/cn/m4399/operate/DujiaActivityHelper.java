/*
 * Offers the exclusive agent's features through one shared instance. It answers whether the user
 * may see activities, checks a client id and secret with the server, and opens an activity page by
 * id in the game box. Server replies reach an OpeResultListener through tell, which EaActivation
 * also uses.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONObject;

/**
 * The exclusive agent's activity pages and its client check.
 */
public class DujiaActivityHelper {
    private static final String ACTIVITY_CODE_URL = "https://dujia.example/openapiv2/activity-code.html";
    private static final String ACTIVITY_URL = "https://dujia.example/activity/";
    private static final DujiaActivityHelper instance = new DujiaActivityHelper();

    public static DujiaActivityHelper getInstance() {
        return instance;
    }

    /**
     * The agent's pages need a logged-in user.
     */
    public boolean hasActivities() {
        return SdkProvider.getInstance().isLoggedIn();
    }

    /**
     * ... and one whose real name is checked.
     */
    public boolean isActivityEnabled() {
        // Needs both a login and a real-name check, while hasActivities needs only the login.
        return hasActivities() && SdkProvider.getInstance().getUser().idCheckedReal;
    }

    public void checkActivityCode(String clientId, String clientSecret, final OpeResultListener listener) {
        HttpClient.create().url(ACTIVITY_CODE_URL)
                .param("client_id", clientId)
                .param("client_secret", clientSecret)
                .param("state", SdkProvider.getInstance().getUser().state)
                .request(new Callback<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        tell(listener, result);
                    }
                });
    }

    /**
     * Hands on the server's code and message, or the network failure.
     */
    static void tell(OpeResultListener listener, AlResult<ApiResponse> result) {
        // A successful reply supplies the code and message from its JSON body. A failed request,
        // or a success without a body, falls back to the result's own code and message.
        JSONObject json = result.success() ? result.data().json() : null;
        // A null listener drops the outcome without notice.
        if (listener != null) {
            listener.onResult(json == null ? result.code() : json.optInt("code"),
                    json == null ? result.message() : json.optString("message"));
        }
    }

    public void jumpToActivity(Activity activity, String oid) {
        // A null or empty id opens nothing; otherwise the page URL is the base path followed by
        // the id.
        if (!TextUtils.isEmpty(oid)) {
            new GameBoxLauncher().forUrl(ACTIVITY_URL + oid).showOn(activity);
        }
    }
}
