package stubs.server;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the exclusive ("dujia") agent's service (not the real service): the activation of
 * a game on a device (activated when a game key and an identified device are sent), the platform
 * order check (an order of the user whose state is sent) and the client check (the secret must be
 * the MD5 of the client id).
 */
final class DujiaEndpoints {

    static void install(final StubServer s) {
        s.route("dujia.example/openapiv2/activation.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String key = req.param("game_key");
                String device = req.param("device");
                if (key == null || key.isEmpty() || device == null
                        || new JSONObject(device).optString("device_identifier").isEmpty()) {
                    return answer(403, "not activated");
                }
                return answer(200, "activated " + key);
            }
        });

        s.route("dujia.example/openapiv2/platform-order.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = users(s).get(String.valueOf(req.param("state")));
                if (user == null) {
                    return answer(606, "not logged in");
                }
                return answer(200, "order " + req.param("order_id") + " of " + user.optString("uid"));
            }
        });

        s.route("dujia.example/openapiv2/activity-code.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String id = String.valueOf(req.param("client_id"));
                return UpgradeEndpoints.md5(id.getBytes("UTF-8")).equals(req.param("client_secret"))
                        ? answer(200, "client " + id) : answer(401, "bad client");
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, JSONObject> users(StubServer s) {
        return (Map<String, JSONObject>) s.state.get("users");
    }

    private static StubServer.Reply answer(int code, String message) throws Exception {
        return StubServer.json(new JSONObject().put("code", code).put("message", message));
    }
}
