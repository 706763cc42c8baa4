package stubs.server;

import java.nio.charset.Charset;

/**
 * Stand-in for the game-box app's download server (the package the web login offers when the game
 * box is missing): serves an installer-sized body made from the requested file name.
 */
class GameBoxEndpoints {

    static void install(StubServer s) {
        s.route("download.gamebox.example/gamecenter.apk", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 1000; i++) {
                    sb.append(req.path).append(" block ").append(i).append('\n');
                }
                return StubServer.bytes(sb.toString().getBytes(Charset.forName("UTF-8")),
                        "application/vnd.android.package-archive");
            }
        });
    }
}
