package stubs.server;

import static stubs.server.StubServer.reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in service's account endpoints (not the real service): oauth by state,
 * the web login pages and their oauth callback, the login-window / login-popup / quick-login
 * labels, the protocol notice, game-user sync, logout and the post-login notice. Users live in
 * state "users" (state -> user JSON, shared with ProviderEndpoints; "refresh:<token>" keys too).
 * A web login names its user in the callback's "username"; state "sync:<name>" makes that login
 * ask for a game-user sync first, and "down:<path>" takes a login page down.
 */
class AccountEndpoints {
    private static final String LOGIN_PAGE = "https://m.4399api.com/openapi/login.html";
    private static final String LOGIN_PAGE_BACKUP = "https://m.4399api.com/openapi/login-backup.html";

    static void install(final StubServer s) {
        s.state.putIfAbsent("users", new ConcurrentHashMap<String, JSONObject>());

        s.route("sdk-api.example/openapiv2/oauth.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user != null) {
                    return reply(200, "ok", user);
                }
                // Not logged in (or the state is gone): send the client to the web login.
                return reply(607, "login required", new JSONObject()
                        .put("login_url", LOGIN_PAGE + "?usernames=" + req.param("usernames"))
                        .put("login_url_backup", LOGIN_PAGE_BACKUP));
            }
        });

        StubServer.Handler page = new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) {
                if (s.state.containsKey("down:" + req.path)) {
                    return StubServer.status(503, "down");
                }
                String html = "<html><body><form action='/openapi/oauth-callback.html'>"
                        + "<input name='username'/></form></body></html>";
                return StubServer.bytes(html.getBytes(), "text/html; charset=utf-8");
            }
        };
        s.route("m.4399api.com/openapi/login.html", page);
        s.route("m.4399api.com/openapi/login-backup.html", page);

        s.route("m.4399api.com/openapi/oauth-callback.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String name = req.param("username");
                if (name == null || name.isEmpty()) {
                    return reply(601, "username missing", null);
                }
                JSONObject user = newSession(s, name);
                if (s.state.containsKey("sync:" + name)) {
                    return reply(102, "sync game user", new JSONObject().put("user", user)
                            .put("config", new JSONObject().put("title", "Sync your game account")
                                    .put("content", "Your game account will be linked to " + name)
                                    .put("account", name).put("nickname", user.optString("nick"))
                                    .put("btn_ok", new JSONObject().put("name", "Sync"))));
                }
                return reply(200, "ok", user);
            }
        });

        s.route("m.acmeapi.example/openapiv2/oauth-syncGameUser.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user == null) {
                    return reply(606, "state expired", null);
                }
                s.state.put("synced:" + user.optString("username"), true);
                return reply(200, "ok", user);
            }
        });

        StubServer.Handler labels = new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String key = String.valueOf(req.param("key"));
                if ("sdk_login_window".equals(key)) {
                    return reply(200, "ok", new JSONObject()
                            .put("content", "Please read the <a href='https://m.4399api.com/agreement.html'>user agreement</a>")
                            .put("tips", "You can log in only after agreeing to it")
                            .put("btn_ok", new JSONObject().put("name", "Agree").put("func", "ok"))
                            .put("btn_cancel", new JSONObject().put("name", "Disagree").put("func", "cancel")));
                } else if ("sdk_login_popup".equals(key)) {
                    return reply(200, "ok", new JSONObject().put("title", "Not logged in")
                            .put("content", "Log in to keep your progress")
                            .put("buttons", new JSONArray().put(new JSONObject().put("name", "Log in").put("func", "login"))));
                } else if ("sdk_third_login_swith".equals(key)) {
                    // One-key login is off unless state "label:sdk_third_login_swith" turns it on (1).
                    return reply(200, "ok", new JSONObject().put("func_switch", s.state.getOrDefault("label:" + key, 0)));
                }
                return reply(404, "no label " + key, null);
            }
        };
        s.route("sdk-api.example/openapiv2/label-index.html", labels);
        s.route("m.4399api.com/openapiv2/label-index.html", labels);
        s.route("m.acmeapi.example/openapiv2/label-index.html", labels);

        s.route("sdk.example/openapiv2/protocol-notice.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                return reply(200, "ok", new JSONObject().put("title", "Agreement updated")
                        .put("content", "The agreement changed since version '" + req.param("protocol") + "'")
                        .put("buttons", new JSONArray()
                                .put(new JSONObject().put("name", "Agree").put("func", "ok"))
                                .put(new JSONObject().put("name", "Quit").put("func", "kill_process"))));
            }
        });

        s.route("sdk-api.example/openapiv2/oauth-out.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.users(s).remove(String.valueOf(req.param("state")));
                return user == null ? reply(606, "state expired", null) : reply(200, "ok", new JSONObject());
            }
        });

        s.route("m.service.example/openapiv2/complaint-notice.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user == null) {
                    return reply(606, "state expired", null);
                }
                if (s.state.containsKey("notice.closed:" + user.optString("uid"))) {
                    return reply(10605, "no notice", null);
                }
                return reply(200, "ok", new JSONObject().put("id", 1).put("title", "Notice")
                        .put("content", "Hello " + user.optString("username") + "\r\nHave fun"));
            }
        });

        s.route("m.service.example/openapiv2/complaint-closeNotice.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user != null && "1".equals(req.param("nid"))) {
                    s.state.put("notice.closed:" + user.optString("uid"), true);
                }
                return reply(200, "ok", new JSONObject());
            }
        });
    }

    /**
     * A fresh session for the named user: same uid per name, new state and tokens.
     */
    private static JSONObject newSession(StubServer s, String name) throws Exception {
        String state = "state-" + UUID.randomUUID();
        JSONObject user = new JSONObject().put("uid", String.valueOf(Math.abs(name.hashCode())))
                .put("username", name).put("nick", name).put("state", state)
                .put("access_token", "token-" + UUID.randomUUID()).put("account_type", "4399")
                .put("greeting", "Welcome, " + name).put("idcard_state", 3).put("validate_state", 1);
        ProviderEndpoints.users(s).put(state, user);
        return user;
    }
}
