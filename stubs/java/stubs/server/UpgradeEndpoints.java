package stubs.server;

import static stubs.server.StubServer.reply;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

import io.sigpipe.jbsdiff.Diff;

/**
 * Stand-in for the SDK's upgrade service and its download host (not the real service).
 * check-upgrade.html offers the version after the one sent (or state "upgrade.latest", an
 * Integer); it also offers a bsdiff patch from the package the game was installed from (state
 * "upgrade.installed", its bytes) when the MD5 sent is that package's. Packages are made from
 * their version number. State
 * "upgrade.code" (an Integer) makes the check answer that error code; "upgrade.compel"
 * (Boolean) marks the upgrade compulsory.
 */
final class UpgradeEndpoints {
    private static final String DOWNLOAD = "https://download.gamesdk.example/upgrade/";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    static void install(final StubServer s) {
        s.route("openapiv2/check-upgrade.html", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                Object error = s.state.get("upgrade.code");
                if (error != null) {
                    return reply((Integer) error, "upgrade service error", null);
                }
                int sent = Integer.parseInt(req.param("versioncode"));
                Object latestState = s.state.get("upgrade.latest");
                int latest = latestState == null ? sent + 1 : (Integer) latestState;
                if (sent >= latest) {
                    return reply(10501, "already the latest version", null);
                }
                byte[] apk = packageOf(latest);
                JSONObject result = new JSONObject()
                        .put("id", "upgrade-" + latest)
                        .put("version", "1." + latest)
                        .put("versioncode", latest)
                        .put("dateline", 1700000000L + latest * 86400L)
                        .put("is_compel", Boolean.TRUE.equals(s.state.get("upgrade.compel")) ? "1" : "0")
                        .put("applog", "Version 1." + latest + "\r\nNew levels")
                        .put("packag", "game")
                        .put("md5_file", md5(apk))
                        .put("size", size(apk.length))
                        .put("size_byte", apk.length)
                        .put("downurl", DOWNLOAD + "package.apk?v=" + latest);
                byte[] installed = (byte[]) s.state.get("upgrade.installed");
                if (installed != null && md5(installed).equals(req.param("md5File"))) {
                    byte[] patch = patch(installed, apk);
                    result.put("patch", DOWNLOAD + "package.patch?v=" + latest)
                            .put("patchSize", size(patch.length))
                            .put("patchSizeByte", patch.length)
                            .put("patchMd5", md5(patch));
                }
                return reply(200, "ok", result);
            }
        });

        s.route("download.gamesdk.example/upgrade/package.apk", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                return serve(req, packageOf(Integer.parseInt(req.param("v"))));
            }
        });

        s.route("download.gamesdk.example/upgrade/package.patch", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                return serve(req, patch((byte[]) s.state.get("upgrade.installed"), packageOf(Integer.parseInt(req.param("v")))));
            }
        });
    }

    /**
     * The package of a version: text blocks, most of them the same in every version.
     */
    static byte[] packageOf(int version) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            sb.append(i % 100 == 0 ? "version " + version + " block " : "game data block ").append(i).append('\n');
        }
        return sb.toString().getBytes(UTF_8);
    }

    private static byte[] patch(byte[] from, byte[] to) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Diff.diff(from, to, out);
        return out.toByteArray();
    }

    /**
     * HEAD gives the length; GET honours "Range: bytes=start-end".
     */
    private static StubServer.Reply serve(StubServer.Request req, byte[] data) {
        if ("HEAD".equals(req.method)) {
            return new StubServer.Reply(200, "application/octet-stream", new byte[0])
                    .header("Content-Length", String.valueOf(data.length));
        }
        String range = req.headers.get("Range");
        if (range == null || !range.startsWith("bytes=")) {
            return StubServer.bytes(data, "application/octet-stream");
        }
        String[] bounds = range.substring(6).split("-", -1);
        int start = Integer.parseInt(bounds[0]);
        int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
        byte[] part = new byte[Math.max(0, end - start + 1)];
        System.arraycopy(data, start, part, 0, part.length);
        return new StubServer.Reply(206, "application/octet-stream", part)
                .header("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
    }

    private static String size(int bytes) {
        return String.format(Locale.US, "%.1fM", bytes / (1024f * 1024f));
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
