package stubs.server;

import static stubs.server.StubServer.reply;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.carrier.CarrierStubs;

/**
 * Stand-in for the sign-in service's one-key login endpoints (not the real service):
 * <ul>
 * <li>oneKey-config.html: the client config for clientId and packageName (sign = md5 of both). Its
 * "config" is the carriers' config JSON in Base64: the service encrypts it with a key this build
 * does not have, so the SDK cannot read it (it reports 180, config missing).</li>
 * <li>oneKey-login.html: the token exchange. The carrier token (accessCode, accessToken or token)
 * names the phone number (stubs.carrier.CarrierStubs). Accounts of a number are in state
 * "onekey.accounts" (phone -> JSONArray of {uid, username, nick, loginTime, sface}); a number with
 * none gets a new account (register 1); with several and no "username" the list is answered (code
 * 100001) for the user to choose. Code 100 logs in, and the refresh token works with
 * oauth-getinfobyrefresh.html (state "users").</li>
 * <li>oauth-oneKeyEnter.html: the quick-login labels (two extra login buttons and the user
 * agreement link).</li>
 * </ul>
 */
class OneKeyEndpoints {
    static final String LOGIN_PATH = "/user/sdk/android/v1.0/oneKey-login.html";

    static void install(final StubServer s) {
        s.state.putIfAbsent("users", new ConcurrentHashMap<String, JSONObject>());
        s.state.putIfAbsent("onekey.accounts", new ConcurrentHashMap<String, JSONArray>());

        s.route("user/sdk/android/v1.0/oneKey-config.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String clientId = req.param("clientId");
                String pkg = req.param("packageName");
                if (clientId == null
                        || !UpgradeEndpoints.md5((clientId + pkg).getBytes(StandardCharsets.UTF_8)).equals(req.param("sign"))) {
                    return reply(403, "sign invalid", null);
                }
                String api = "https://" + req.host + LOGIN_PATH + "?carrier=";
                JSONObject config = new JSONObject()
                        .put("app", new JSONObject().put("tianyi", new JSONObject()
                                .put("appId", "ct-" + clientId)
                                .put("secret", UpgradeEndpoints.md5(("ct" + pkg).getBytes(StandardCharsets.UTF_8)))))
                        .put("api", new JSONObject().put("tianyi", api + "ct"))
                        .put("provider", new JSONObject().put("tianyi", new JSONArray().put("tianyi")));
                String text = Base64.encodeToString(config.toString().getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP);
                return reply(100, "ok", new JSONObject().put("config", text));
            }
        });

        s.route("user/sdk/android/v1.0/oneKey-login.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                StringBuilder signed = new StringBuilder();
                String token = null;
                for (String key : new String[]{"accessCode", "authCode", "accessToken", "token",
                        "clientId", "packageName", "service", "username"}) {
                    String value = req.param(key);
                    if (value != null) {
                        signed.append(value);
                        if (token == null && !key.equals("authCode")) {
                            token = value;
                        }
                    }
                }
                if (token == null || token.length() < 3
                        || !UpgradeEndpoints.md5(signed.toString().getBytes(StandardCharsets.UTF_8)).equals(req.param("sign"))) {
                    return reply(403, "sign invalid", null);
                }
                String phone = new String(Base64.decode(token.substring(2), Base64.URL_SAFE), StandardCharsets.UTF_8);
                JSONArray accounts = accounts(s).get(phone);
                if (accounts == null) {
                    String uid = String.valueOf(10000 + (phone.hashCode() & 0xffff));
                    accounts = new JSONArray().put(new JSONObject().put("uid", uid)
                            .put("username", "u" + uid).put("nick", "u" + uid).put("register", 1));
                    accounts(s).put(phone, accounts);
                }
                String username = req.param("username");
                JSONObject account = accounts.length() == 1 ? accounts.getJSONObject(0) : null;
                if (username != null && !username.isEmpty()) {
                    account = null;
                    for (int i = 0; i < accounts.length(); i++) {
                        if (username.equals(accounts.getJSONObject(i).optString("uid"))) {
                            account = accounts.getJSONObject(i);
                        }
                    }
                    if (account == null) {
                        return reply(404, "no such account", null);
                    }
                } else if (account == null) {
                    return reply(100001, "choose an account", new JSONObject()
                            .put("phone", CarrierStubs.mask(phone))
                            .put("data", accounts));
                }
                String refresh = "refresh-" + UUID.randomUUID();
                ProviderEndpoints.users(s).put("refresh:" + refresh, new JSONObject(account.toString()));
                return reply(100, "ok", new JSONObject().put("uid", account.optString("uid"))
                        .put("accessToken", "token-" + UUID.randomUUID()).put("refreshToken", refresh)
                        .put("register", account.optInt("register", 0)));
            }
        });

        s.route("openapiv2/oauth-oneKeyEnter.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                if (req.param("device") == null) {
                    return reply(400, "device missing", null);
                }
                String base = "https://" + req.host + "/openapiv2/";
                return reply(200, "ok", new JSONObject()
                        .put("buttons", new JSONArray()
                                .put(new JSONObject().put("name", "Account login").put("url", base + "login.html"))
                                .put(new JSONObject().put("name", "Register").put("url", base + "register.html")))
                        .put("agreement_checked", 0)
                        .put("privacies", new JSONArray().put(new JSONObject()
                                .put("name", "User Agreement").put("url", base + "agreement.html"))));
            }
        });
    }

    @SuppressWarnings("unchecked")
    static Map<String, JSONArray> accounts(StubServer s) {
        return (Map<String, JSONArray>) s.state.get("onekey.accounts");
    }
}
