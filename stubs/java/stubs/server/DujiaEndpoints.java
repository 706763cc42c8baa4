package stubs.server;

import static stubs.server.StubServer.reply;

import org.json.JSONObject;

/**
 * Stand-in for the exclusive ("dujia") agent's service (not the real service): the activation of
 * a game on a device (a licence check, always refused), the platform
 * order check (order_id must be the pay id of a paid order of the user whose state is sent, in
 * RechargeEndpoints' state "pay.orders"; otherwise 404) and the client check (the secret must be
 * the MD5 of the client id).
 */
final class DujiaEndpoints {

    static void install(final StubServer s) {
        // The activation is a licence check of the game's copy: the stand-in always refuses it.
        s.route("dujia.example/openapiv2/activation.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                return reply(403, "not activated", null);
            }
        });

        s.route("dujia.example/openapiv2/platform-order.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                JSONObject user = ProviderEndpoints.user(s, req);
                if (user == null) {
                    return reply(606, "not logged in", null);
                }
                JSONObject order = RechargeEndpoints.orders(s).get(String.valueOf(req.param("order_id")));
                if (order == null || !order.optString("uid").equals(user.optString("uid")) || !order.optBoolean("paid")) {
                    return reply(404, "no paid order " + req.param("order_id") + " of " + user.optString("uid"), null);
                }
                return reply(200, "order " + req.param("order_id") + " of " + user.optString("uid"), null);
            }
        });

        s.route("dujia.example/openapiv2/activity-code.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String id = String.valueOf(req.param("client_id"));
                return UpgradeEndpoints.md5(id.getBytes("UTF-8")).equals(req.param("client_secret"))
                        ? reply(200, "client " + id, null) : reply(401, "bad client", null);
            }
        });
    }
}
