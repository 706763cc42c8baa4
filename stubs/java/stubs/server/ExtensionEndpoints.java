package stubs.server;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.ok;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the user center's services (not the real ones): the settings rows
 * (oauth-userSetting.html), page URLs by type (oauth-geturl.html, game-geturl.html), the pages
 * themselves (h5/page.html) and the VIP personal info (vipUser-info.html, vipUser-setInfo.html,
 * kept in state "vip" by uid). Users are those of ProviderEndpoints (state -> user); an unknown
 * state answers 606. The auth gate (oauth.html) is ProviderEndpoints'.
 */
class ExtensionEndpoints {
    private static final String PAGE = "https://m.gameapi.example/h5/page.html?type=";

    static void install(final StubServer s) {
        s.state.putIfAbsent("vip", new ConcurrentHashMap<String, JSONObject>());

        s.route("m.gameapi.example/openapiv2/oauth-userSetting.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user == null) {
                    return fail(606, "state expired");
                }
                // 3 (adult) and 4 (minor) are checked IDs; 2 still waits for a manual check.
                int idCardState = user.optInt("idcard_state");
                boolean idCard = idCardState == 3 || idCardState == 4;
                boolean phone = user.optBoolean("phone_bound");
                return ok(new JSONObject()
                        .put("idcard", row("ID card", idCard ? "Verified" : "<font color='#ff0000'>Not verified</font>",
                                idCard ? "toast" : "url", PAGE + "idcard&bindIdCardFragmentOrientation=portrait", "Already verified"))
                        .put("phone", row("Phone", phone ? "Bound" : "Not bound", "url", PAGE + "phone", ""))
                        .put("protocol", row("User agreement", "", "url", PAGE + "protocol", ""))
                        .put("protocol2", row("Privacy policy", "", "url", PAGE + "privacy", ""))
                        .put("cancel", row("Cancel account", "", "url", PAGE + "cancel", "")));
            }
        });

        s.route("m.gameapi.example/openapiv2/oauth-geturl.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                if (ProviderEndpoints.user(s, req) == null) {
                    return fail(606, "state expired");
                }
                String url = PAGE + req.param("type").toLowerCase() + "&top_bar=" + req.param("top_bar");
                return ok(new JSONObject().put("url", url).put("url_backup", url + "&backup=1"));
            }
        });

        s.route("sdk-api.example/openapiv2/game-geturl.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                if (ProviderEndpoints.user(s, req) == null) {
                    return fail(606, "state expired");
                }
                String type = req.param("type");
                String title = "complaint".equals(type) ? "Report" : "complaintAdd".equals(type) ? "Feedback" : null;
                if (title == null) {
                    return fail(400, "unknown type " + type);
                }
                return ok(new JSONObject().put("title", title).put("url", PAGE + type));
            }
        });

        s.route("m.gameapi.example/h5/page.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) {
                return StubServer.bytes(("<html><body>" + req.param("type") + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8), "text/html");
            }
        });

        s.route("m.gameapi.example/openapiv2/vipUser-info.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user == null) {
                    return fail(607, "state expired");
                }
                JSONObject info = vip(s).get(user.optString("uid"));
                return ok(info == null ? new JSONObject() : info);
            }
        });

        s.route("m.gameapi.example/openapiv2/vipUser-setInfo.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user == null) {
                    return fail(607, "state expired");
                }
                // The fields come XOR-ed with their keys, then Base64.
                vip(s).put(user.optString("uid"), new JSONObject()
                        .put("personal_realname", decode("zExv8", req.param("personal_realname")))
                        .put("personal_birthday", decode("XASQN", req.param("personal_birthday")))
                        .put("personal_qq", decode("WStHX", req.param("personal_qq")))
                        .put("personal_phone", decode("TiXOU", req.param("personal_phone"))));
                return ok(new JSONObject());
            }
        });
    }

    private static JSONObject row(String label, String status, String action, String url, String toast) throws Exception {
        return new JSONObject().put("label", label).put("status_label", status).put("action", action)
                .put("url", url).put("toast", toast).put("url_title", label);
    }

    static String decode(String key, String value) {
        byte[] data = Base64.getDecoder().decode(value == null ? "" : value);
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= k[i % k.length];
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    static Map<String, JSONObject> vip(StubServer s) {
        return (Map<String, JSONObject>) s.state.get("vip");
    }
}
