package stubs.server;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.reply;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the payment provider's device-report, static-data report and open API services
 * that the root package's utilities call (Uploader, StaticDataReporter, OpenApiRequester). Answers
 * are worked out from the request.
 */
final class UtilEndpoints {

    static void install(final StubServer s) {
        // Device upload: the device id is derived from the reported utdid and tid.
        s.route("device.report.example/device/upload", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String utdid = req.param("utdid");
                if (utdid == null || utdid.isEmpty()) {
                    return fail(400, "utdid missing");
                }
                String deviceId = UpgradeEndpoints.md5((utdid + "|" + req.param("tid")).getBytes("UTF-8"));
                return ok(new JSONObject().put("deviceId", deviceId));
            }
        });
        // Static data report RPC: accepted when it names a business type and carries JSON data.
        s.route("tscenter.pay.example/report/static", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                String type = req.param("bizType");
                boolean ok;
                try {
                    new JSONObject(req.param("bizData"));
                    ok = type != null && !type.isEmpty();
                } catch (Exception e) {
                    ok = false;
                }
                if (ok) {
                    s.state.put("datareport." + type, req.param("bizData"));
                }
                return StubServer.json(new JSONObject().put("success", ok).put("resultCode", ok ? "REPORTED" : "INVALID_REQUEST"));
            }
        });
        // Open API: counts the error logs collected from each app.
        s.route("openapi.pay.example/gateway.do", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Request req) throws Exception {
                if (!"alipay.security.errorLog.collect".equals(req.param("method"))) {
                    return fail(404, "unknown method " + req.param("method"));
                }
                String key = "openapi.errorlog." + req.param("app");
                s.state.putIfAbsent(key, new AtomicInteger());
                int count = ((AtomicInteger) s.state.get(key)).incrementAndGet();
                return reply(200, "ok", String.valueOf(count));
            }
        });
    }
}
