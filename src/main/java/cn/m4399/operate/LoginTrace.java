/*
 * Collects parameters for one trace event, always tagged with traceKey "onekey", and passes the
 * map to TraceReporter. The calls chain: start records the time, and setAction and setFilter add
 * fields. report then adds the elapsed milliseconds as "tc" before sending, while finish sends the
 * map as it stands.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.MNC;

import java.util.HashMap;
import java.util.Map;

public class LoginTrace {
    public static final String PRE_LOGIN = "pre_login";
    public static final String LOGIN = "login";
    private final Map<String, String> params = new HashMap<>();
    private long startTime;

    public LoginTrace() {
        this.params.put("traceKey", "onekey");
    }

    public LoginTrace setAction(String action) {
        this.params.put("action", action);
        return this;
    }

    public void report() {
        this.params.put("tc", String.valueOf(System.currentTimeMillis() - startTime));
        TraceReporter.report(params);
    }

    public LoginTrace start() {
        this.startTime = System.currentTimeMillis();
        return this;
    }

    public LoginTrace setFilter(String payType, String detail) {
        @SuppressWarnings("StringBufferReplaceableByString")
        StringBuilder sb = new StringBuilder();
        // Joins three parts with colons. For example, payType "a" and detail "b" give "a:X:b",
        // where X is whatever MNC.mnType() returns.
        String filter = sb.append(payType)
                .append(':')
                .append(MNC.mnType())
                .append(':')
                .append(detail)
                .toString();
        this.params.put("filter", filter);
        return this;
    }

    public void finish() {
        TraceReporter.report(params);
    }
}
