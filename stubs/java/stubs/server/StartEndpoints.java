package stubs.server;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.reply;

import java.nio.charset.Charset;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for what start-up reaches besides the runtime config (not the real services): the
 * maintenance notice page the config names, and the game center's usage report that the pad
 * build sends once a purchase is confirmed (the uids reported are kept in state "pad.usage").
 */
final class StartEndpoints {

    static void install(final StubServer s) {
        s.state.putIfAbsent("pad.usage", new CopyOnWriteArrayList<String>());

        s.route("openapiv2/maintain.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) {
                String until = req.param("until");
                String html = "<html><body><p>The game is under maintenance"
                        + (until == null ? "" : " until " + until) + ".</p></body></html>";
                return StubServer.bytes(html.getBytes(Charset.forName("UTF-8")), "text/html; charset=utf-8");
            }
        });

        s.route("pad/usage.html", new StubServer.Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String uid = req.param("uid");
                if (uid == null || uid.isEmpty()) {
                    return fail(400, "uid missing");
                }
                ((CopyOnWriteArrayList<String>) s.state.get("pad.usage")).add(uid);
                return reply(200, "ok", null);
            }
        });
    }
}
