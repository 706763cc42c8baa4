/*
 * Shows an interception popup when the runtime account config turns it on. showInterceptIfNeeded
 * fetches the popup text from LABEL_INDEX_URL. It then builds an InterceptDialog from that result
 * whether or not the request succeeded, and the dialog falls back to bundled strings when it
 * failed. While alive, the dialog is registered with AccountLoginManager as an Observer. It
 * dismisses itself when a valid user is published, or any user when skipIntercept is on. Its
 * single button starts the agreement-then-login flow through AccountActions, but only when the
 * network is available.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManager {
    /**
     * Endpoint queried by fetchPopupConfig, which always sends it the fixed key sdk_login_popup.
     */
    private static final String LABEL_INDEX_URL =
            "https://m.4399api.com/openapiv2/label-index.html";

    /**
     * Prompt real-name interception popup, if the switch is on.
     */
    public static void showInterceptIfNeeded(final Activity activity) {
        // When the interceptPopup switch is off, nothing is requested and no dialog appears.
        if (SdkProvider.getInstance().getRuntimeConfig().account.interceptPopup) {
            fetchPopupConfig(new Callback<PopupData>() {
                @Override
                public void onResult(AlResult<PopupData> result) {
                    // The dialog is shown for failed results too; InterceptDialog substitutes a
                    // string resource for each text field when result.success() is false.
                    new InterceptDialog(activity, result).show();
                }
            });
        }
    }

    /**
     * Starts login through AccountActions.loginAfterAgreement with the argument 10. The result
     * callback is empty, so the dialog learns of a finished login only through the observer in
     * update.
     */
    private static void jumpToAccountCenter(Activity activity) {
        AccountActions.loginAfterAgreement(activity, 10, new Callback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
            }
        });
    }

    /**
     * Sends the device info JSON, the current user's state and the fixed key as parameters.
     * PopupData, as the ResponseParser, checks and parses the response that reaches the callback.
     */
    private static void fetchPopupConfig(Callback<PopupData> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        // getUser() must return non-null here, or this line throws.
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_login_popup");

        HttpClient.create().url(LABEL_INDEX_URL)
                .params(params)
                .request(PopupData.class, callback);
    }

    /**
     * Confirm dialog whose only button is set as the negative one; it stays registered with
     * AccountLoginManager from construction until dismiss.
     */
    private static class InterceptDialog extends ConfirmDialog implements Observer {

        /**
         * Each of the title, the button text and the content comes from the server data on success
         * and from the matching string resource otherwise.
         */
        private InterceptDialog(final Activity activity, AlResult<PopupData> result) {
            super(activity, new AbsDialog.DialogParams()
                    .setTitle(result.success() ? result.data().title : ResourceUtils
                            .getStringById(R.string.m4399_ope_account_intercept_dialog_title))
                    .setNegativeButton(result.success() ? result.data().buttonName :
                            ResourceUtils
                                    .getStringById(R.string
                                            .m4399_ope_account_intercept_dialog_action),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without a connection, no login starts; a toast reports the
                                    // missing network instead.
                                    if (AppChecker.isNetworkAvailable()) {
                                        jumpToAccountCenter(activity);
                                    } else {
                                        ActivityUtils.showToastResource(R.string
                                                .m4399_network_error_no_connection);
                                    }
                                }
                            }),
                    result.success() ? result.data().content : ResourceUtils
                            .getStringById(R.string.m4399_ope_account_intercept_dialog_content));
            // init observer
            AccountLoginManager.getInstance().addObserver(this);
        }

        @Override
        public void dismiss() {
            // The observer is removed before the super call, so removal happens even when
            // super.dismiss() throws; that throwable is swallowed.
            AccountLoginManager.getInstance().deleteObserver(this);
            try {
                super.dismiss();
            } catch (Throwable e) {
                // ignored
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Dismisses only for a UserModel argument, and only if it is valid or skipIntercept is
            // on; any other notification argument is ignored.
            if (arg instanceof UserModel && (((UserModel) arg).isValid() || SdkProvider
                    .getInstance().getRuntimeConfig().account.skipIntercept)) {
                this.dismiss();
            }
        }
    }

    /**
     * A response counts as successful only when ResponseChecker finds code 200 and a result entry.
     */
    private static class PopupData implements ResponseParser {
        String content;
        String title;
        String buttonName;
        String buttonFunc;

        @Override
        public boolean isSuccess(int status, JSONObject data) {
            return new ResponseChecker()
                    .expect(200, "code").require("result").check(data);
        }

        @Override
        public void parse(JSONObject data) {
            content = data.optString("content");
            title = data.optString("title");

            // Only the first entry of buttons is read. A missing array, an empty one, or a first
            // entry that is not an object leaves buttonName and buttonFunc null.
            JSONArray buttons = data.optJSONArray("buttons");
            if (null != buttons) {
                JSONObject button = buttons.optJSONObject(0);
                if (null != button) {
                    buttonName = button.optString("name");
                    buttonFunc = button.optString("func");
                }
            }
        }
    }
}
