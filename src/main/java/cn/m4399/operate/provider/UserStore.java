/*
 * Holds the current user, publishes replacements to observers, and wraps the account network
 * calls. login reloads the saved user and falls back to the "device" preferences when the saved
 * state is empty, then hands off to AccountActions. refreshUser and refreshToken post form
 * parameters to fixed endpoints. updateUser and logout replace the held user and notify observers
 * with the new instance. Every method shares the user field, so login or updateUser must have set
 * it before refreshUser or logout dereference it.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.PrefsFile;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.UserStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * User cache.
 */
class UserStore extends Observable {
    private static final String OAUTH_URL = "https://api.example/openapiv2/oauth.html";
    private static final String REFRESH_URL = "https://api.example/openapiv2/oauth-getinfobyrefresh.html";
    long lastUpdated;
    UserModel user;

    void login(final Activity activity, final Callback<UserModel> callback) {
        // Replaces whatever user was held, so a login always starts from the persisted copy.
        user = UserStorage.load(UserModel.class);

        // Fall back to the "device" preferences when no state is stored
        if (TextUtils.isEmpty(user.state)) {
            try {
                // A malformed stored number makes parsing throw. It is caught here, so login goes
                // on with whatever fields were filled before the failure.
                loadFromPrefs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AccountActions.loginWithUserModel(activity, user, 1, callback);
    }

    void logout() {
        // The old instance is emptied before it is dropped, so anyone still holding that reference
        // sees it cleared. Observers then receive a fresh, empty model.
        user.clear();

        user = new UserModel();
        setChanged();
        notifyObservers(user);
    }

    /**
     * Load user state from the "device" preferences.
     */
    private void loadFromPrefs() {
        PrefsFile prefsStore = PrefsStore.of("device");
        user.state = prefsStore.getString("state", "");
        user.code = prefsStore.getString("code", "");
        user.name = prefsStore.getString("USER_NAME", "");
        user.nick = prefsStore.getString("NICK", "");
        user.uid = prefsStore.getString("UID", "");
        user.phone = prefsStore.getString("bindedphone", "");
        user.server = prefsStore.getString("SERVER_SERIAL", "");

        user.avatar = "";
        user.accessToken = prefsStore.getString("access_token", "");
        user.accountType = prefsStore.getString("account_type", "");
        user.greeting = "";
        user.idChecked = Boolean.parseBoolean(prefsStore.getString("id_checked", "false"));
        user.idCheckedReal = Boolean.parseBoolean(prefsStore.getString("id_checked_real", "false"));
        // Integer.parseInt throws on a non-numeric stored value, which leaves this field and the
        // ones after it unchanged. When a key is absent, its default applies: phone_bound becomes
        // -1 and idcard_state becomes 0.
        user.idCardState = Integer.parseInt(prefsStore.getString("idcard_state", "0"));
        user.phoneBound = Integer.parseInt(prefsStore.getString("phone_bound", "-1"));
        user.idCardEditable = Boolean.parseBoolean(prefsStore.getString("idcard_editable", "false"));
    }

    public void refreshUser(final Callback<UserModel> callback) {
        // An invalid user gets a BAD result synchronously, and no request is sent.
        if (!user.isValid()) {
            callback.onResult(new AlResult<UserModel>(AlResult.BAD));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        // The state sent comes from SdkProvider's current user.
        params.put("state", SdkProvider.getInstance().getUser().state);

        HttpClient.create().url(OAUTH_URL)
                .params(params).request(UserModel.class,
                new Callback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> al) {
                        // Only a successful response replaces and persists the held user, and
                        // observers are not notified here. The caller receives the raw result in
                        // either case.
                        if (al.success()) {
                            user = al.data();
                            UserStorage.save(user);
                        }

                        callback.onResult(al);
                    }
                });
    }

    void updateUser(UserModel user) {
        this.user = user;
        UserStorage.save(user);

        // Observable delivers nothing unless setChanged comes first. lastUpdated is stamped after
        // observers have run.
        setChanged();
        notifyObservers(user);
        lastUpdated = System.currentTimeMillis();
    }

    void refreshToken(String refreshToken, String lastUid, Callback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("refresh_token", refreshToken);
        params.put("device", SdkProvider.getInstance().getDeviceInfoJsonForUid(lastUid));
        // The device info is built for lastUid, and source falls back to the given default when no
        // login type was stored.
        params.put("source", PrefsStore.get("key_login_type", "4399"));

        HttpClient.create().url(REFRESH_URL).params(params).request(OauthModel.class, callback);
    }
}
