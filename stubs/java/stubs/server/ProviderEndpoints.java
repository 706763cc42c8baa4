package stubs.server;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.ok;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK servers' runtime-config, user and statistics endpoints (not the real
 * service). Users live in state "users" (state -> user JSON, shared with AccountEndpoints) and are
 * found by "refresh:<token>" keys too; tests may add users there. conf.html answers func=init
 * itself and hands other funcs to the handler in state "conf.html:<func>". Set state
 * "config.fail" to make the config load fail, and "config.override" (a JSONObject) to replace
 * blocks of the config. The config's fcm.signKey is state "anti.signKey" (default ""), the key the
 * heartbeat is signed with.
 */
public class ProviderEndpoints {

    static void install(final StubServer s) {
        s.state.putIfAbsent("users", new ConcurrentHashMap<String, JSONObject>());
        s.state.putIfAbsent("events", new CopyOnWriteArrayList<String>());

        s.route("service.example/openapiv2/conf.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String func = req.param("func");
                if (!"init".equals(func)) {
                    StubServer.Handler other = (StubServer.Handler) s.state.get("conf.html:" + func);
                    return other != null ? other.handle(req) : fail(404, "unknown func " + func);
                }
                if (s.state.containsKey("config.fail") || req.param("device") == null) {
                    return fail(500, "config unavailable");
                }
                JSONObject config = runtimeConfig(s, new JSONObject(req.param("device")));
                // Tests may put a JSONObject under "config.override"; its keys replace the config's.
                JSONObject override = (JSONObject) s.state.get("config.override");
                for (java.util.Iterator<String> it = override == null ? null : override.keys(); it != null && it.hasNext(); ) {
                    String name = it.next();
                    config.put(name, override.get(name));
                }
                return ok(config);
            }
        });

        s.route("api.example/openapiv2/oauth.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = user(s, req);
                if (user == null) {
                    return fail(606, "state expired");
                }
                // Each refresh hands out a fresh access token.
                user.put("access_token", "token-" + UUID.randomUUID());
                return ok(user);
            }
        });

        // The same refresh for each host the SDK sends it to (UserStore, QuickLoginFlow, GameBoxOauth).
        StubServer.Handler refresh = new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = users(s).get("refresh:" + req.param("refresh_token"));
                if (user == null) {
                    return fail(607, "refresh token invalid");
                }
                String state = "state-" + UUID.randomUUID();
                user.put("state", state).put("access_token", "token-" + UUID.randomUUID())
                        .put("account_type", req.param("source"));
                users(s).put(state, user);
                return ok(user);
            }
        };
        s.route("api.example/openapiv2/oauth-getinfobyrefresh.html", refresh);
        s.route("m.acmeapi.example/openapiv2/oauth-getinfobyrefresh.html", refresh);
        s.route("sdk.example/openapiv2/oauth-getinfobyrefresh.html", refresh);

        s.route("api.gamesdk.example/openapiv2/event.html", new StubServer.Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                ((CopyOnWriteArrayList<String>) s.state.get("events")).add(req.param("event"));
                return ok(new JSONObject());
            }
        });
    }

    /**
     * The game's runtime config, named after the game key the device info carries; its fcm signKey
     * is the key AntiEndpoints signs the heartbeat with (state "anti.signKey").
     */
    private static JSONObject runtimeConfig(StubServer s, JSONObject device) throws Exception {
        String key = device.optString("game_key");
        return new JSONObject()
                .put("app", new JSONObject().put("clientId", "client-" + key).put("gameName", "Game " + key).put("gameKey", key))
                .put("game", new JSONObject().put("gameId", Math.abs(key.hashCode() % 100000)))
                .put("gameBox", new JSONObject().put("url", "https://download.gamebox.example/gamecenter.apk"))
                .put("login", new JSONObject().put("gameBoxFirst", false).put("gameBoxEnabled", true))
                .put("agreement", new JSONObject().put("version", "1"))
                .put("fcm", new JSONObject().put("intervalSeconds", 60).put("partnerId", "ptid-" + key)
                        .put("signKey", s.state.getOrDefault("anti.signKey", "")))
                .put("maintain", new JSONObject().put("enabled", false))
                .put("update", new JSONObject().put("forced", false))
                .put("pay", new JSONObject().put("basic", true))
                .put("statistics", new JSONObject().put("enabled", true));
    }

    /**
     * The users: state (or "refresh:<token>") -> user JSON.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, JSONObject> users(StubServer s) {
        return (Map<String, JSONObject>) s.state.get("users");
    }

    /**
     * The user whose state the request sends, or null.
     */
    static JSONObject user(StubServer s, StubServer.Request req) {
        return users(s).get(String.valueOf(req.param("state")));
    }
}
