/*
 * Immutable holder of one HttpClient reply. Code in the package reads the fields directly, while
 * callers outside it use code() and the body as bytes, text or JSON, plus the headers. A null body
 * or header map becomes an empty value, so readers need no null checks.
 */
package cn.m4399.operate.support.network;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

/**
 * A raw HTTP reply: the transport code (0 when a 2xx reply arrived, else one of the AlResult
 * network error codes), the HTTP status, the body and the headers.
 */
public class ApiResponse {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * HttpClient.execute(Class) checks it for 0 before trusting the reply.
     */
    final int code;
    /**
     * Zero when no reply arrived at all, as HttpClient's failure path builds it.
     */
    final int status;
    /**
     * The server's reason phrase on a 2xx reply, otherwise a localized error text.
     */
    final String message;
    private final byte[] body;
    private final Map<String, String> headers;

    ApiResponse(int code, int status, String message, byte[] body, Map<String, String> headers) {
        this.code = code;
        this.status = status;
        this.message = message;
        // Failure replies carry no body; with an empty array, text decodes nothing and json
        // returns null instead of throwing.
        this.body = body == null ? new byte[0] : body;
        this.headers = headers == null ? Collections.<String, String>emptyMap() : headers;
    }

    public int code() {
        return code;
    }

    /**
     * The body as a JSON object, or null when it is not one.
     */
    public JSONObject json() {
        try {
            // Text that is not a JSON object, such as an array, throws JSONException and is turned
            // into null.
            return new JSONObject(text());
        } catch (JSONException e) {
            return null;
        }
    }

    public String text() {
        // Decoded as UTF-8 on every call, whatever charset the reply declares.
        return new String(body, UTF_8);
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Header names are matched without regard to case; a repeated header gives its last value.
     */
    public Map<String, ?> getHeaders() {
        // For replies this is HttpClient's case-insensitive TreeMap, for transport failures an
        // empty map; the stored map itself is returned.
        return headers;
    }

    @Override
    @NonNull
    public String toString() {
        // Only the body's length is printed, never its contents.
        return "ApiResponse{" +
                "code=" + code +
                ", status=" + status +
                ", message='" + message + '\'' +
                ", length=" + body.length +
                '}';
    }
}
