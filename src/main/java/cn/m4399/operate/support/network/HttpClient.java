/*
 * Builds one HTTP request from a URL, parameters and headers, sends it through HttpURLConnection,
 * and returns either an ApiResponse with status, body and reply headers, or an AlResult holding a
 * parsed ResponseParser. The builder methods only fill state. execute() encodes the parameters
 * once, resolves the URL through NetworkUtils, sends and reads the reply, and maps transport
 * exceptions to AlResult network codes. execute(Class) runs execute() and then the parser. The two
 * request methods run a blocking send on the SDK executor and hand the result to deliver, which
 * posts it to the main looper through onMain.
 */
package cn.m4399.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;

/**
 * One HTTP request to the SDK's servers. Each factory gives a fresh request object, which may be
 * kept and sent again. Requests are form POSTs, except those made by {@link #getRequest()}, which
 * send their parameters in the query. Asynchronous sends run on the SDK executor and deliver on
 * the main thread; blocking sends must be called off the main thread.
 * <p>
 * Typed sends parse the reply into a {@link ResponseParser} and give an AlResult carrying the
 * server's own "code" and "message"; transport failures give the AlResult network error codes.
 */
public class HttpClient {
    /**
     * Passing either limit throws SocketTimeoutException, which execute() turns into
     * NETWORK_ERROR_TIMEOUT.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;

    /**
     * Fixed at construction: true sends the encoded parameters as a form body, false appends them
     * to the URL.
     */
    private final boolean post;
    /**
     * Insertion order is kept, so parameters are encoded in the order they were added; setting a
     * name again replaces its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * These are applied after the default User-Agent, so a "User-Agent" entry here replaces it.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String url;

    private HttpClient(boolean post) {
        this.post = post;
    }

    public static HttpClient create() {
        return new HttpClient(true);
    }

    public static HttpClient getRequest() {
        return new HttpClient(false);
    }

    public HttpClient url(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A null map is ignored; for names already present, the new values win.
     */
    public HttpClient params(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    public HttpClient param(String name, String value) {
        params.put(name, value);
        return this;
    }

    public HttpClient header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * Sends off the main thread; the callback gets the parsed reply on the main thread.
     */
    public <T extends ResponseParser> void request(final Class<T> type, final Callback<T> callback) {
        // The blocking typed send runs on a worker thread; only the callback moves to the main
        // thread.
        Sdk.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                deliver(callback, execute(type));
            }
        });
    }

    /**
     * Sends off the main thread; the callback gets the raw reply on the main thread, or null data
     * when no 2xx reply arrived.
     */
    public void request(final Callback<ApiResponse> callback) {
        Sdk.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = execute();
                // Code 0 means execute() saw a 2xx status; any other reply still has a body, but
                // the callback gets no data.
                boolean ok = response.code == 0;
                deliver(callback, new AlResult<>(response.code, ok, response.message, ok ? response : null));
            }
        });
    }

    /**
     * Blocking typed send. A reply that is not JSON is offered to the parser as an empty object;
     * if the parser does not accept that, the result is a parse error.
     */
    public <T extends ResponseParser> AlResult<T> execute(Class<T> type) {
        ApiResponse response = execute();
        JSONObject json = response.json();
        // No parser is consulted when there is no JSON and the send failed (transport error or
        // non-2xx), so the caller gets the transport code and message.
        if (json == null && response.code != 0) {
            return new AlResult<>(response.code, false, response.message, null);
        }

        boolean isJson = json != null;
        // A 2xx reply that is not JSON gets an empty object, so the parser can decide from the
        // HTTP status alone, e.g. an HTML page with status 200.
        json = isJson ? json : new JSONObject();
        T parser = FragmentFactory.newInstance(type);
        if (parser == null) {
            return parseError();
        }
        boolean success;
        try {
            // isSuccess sees both the HTTP status and the JSON; if it throws, the result is a
            // parse error.
            success = parser.isSuccess(response.status, json);
        } catch (Exception e) {
            Logger.logDebug("%s: %s", type.getName(), e);
            return parseError();
        }
        // A non-JSON reply has no server code to report, so an unaccepted one becomes a parse
        // error.
        if (!isJson && !success) {
            return parseError();
        }

        // A nested "result" object is parsed when present, otherwise the whole reply, e.g.
        // {"code":200,"result":{"uid":"u1"}} passes only the inner object.
        Object result = json.opt("result");
        try {
            parser.parse(result instanceof JSONObject ? (JSONObject) result : json);
        } catch (Exception e) {
            // A failed reply may lack what parse reads; it then comes without data.
            Logger.logDebug("%s: %s", type.getName(), e);
            // A reply judged successful but not parseable is reported as a parse error, never as
            // success with partial data.
            if (success) {
                return parseError();
            }
            parser = null;
        }
        // Code and message come from the reply JSON, even for a non-2xx reply whose body is JSON;
        // for a non-JSON reply they are 0 and "" from the empty object.
        return new AlResult<>(json.optInt("code"), success, json.optString("message"), parser);
    }

    /**
     * Blocking raw send; never null.
     */
    public ApiResponse execute() {
        HttpURLConnection connection = null;
        try {
            // Encoded once and used either as the GET query or as the POST body.
            String query = encode(params);
            String target = NetworkUtils.resolveUrl(url);
            if (!post && query.length() > 0) {
                target += (target.contains("?") ? "&" : "?") + query;
            }
            Logger.logDebug("%s %s %s", post ? "POST" : "GET", target, params);

            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String userAgent = NetworkUtils.getUserAgent();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (post) {
                // The byte length of the encoded form fixes Content-Length, so the body streams
                // without the connection buffering it.
                byte[] form = query.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(form.length);
                OutputStream out = connection.getOutputStream();
                out.write(form);
                out.close();
            }

            int status = connection.getResponseCode();
            // For status 400 and above, getInputStream throws, so the error stream is read
            // instead; that may be null, which gives an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? new byte[0] : readAll(in);
            // Case-insensitive keys let "set-cookie" find "Set-Cookie". The status line's null key
            // is skipped because this comparator cannot take null. When a field repeats, only its
            // last value is kept.
            Map<String, String> replyHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                List<String> values = field.getValue();
                if (field.getKey() != null && values != null && !values.isEmpty()) {
                    replyHeaders.put(field.getKey(), values.get(values.size() - 1));
                }
            }
            Logger.logDebug("%s -> %d, %d bytes", target, status, body.length);
            // A 2xx status becomes code 0 with the HTTP reason phrase. Any other status becomes
            // the server-error code with a localized message, but the body and headers are kept.
            if (status / 100 == 2) {
                return new ApiResponse(0, status, connection.getResponseMessage(), body, replyHeaders);
            }
            return new ApiResponse(AlResult.NETWORK_ERROR_SERVER_ERROR, status,
                    ResourceUtils.getStringById(R.string.m4399_network_error_server), body, replyHeaders);
        } catch (SocketTimeoutException e) {
            return failure(AlResult.NETWORK_ERROR_TIMEOUT, R.string.m4399_network_error_timeout, e);
        } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
            return failure(AlResult.NETWORK_ERROR_NO_CONNECTION, R.string.m4399_network_error_no_connection, e);
        } catch (IOException e) {
            return failure(AlResult.NETWORK_ERROR_ERROR_NETWORK, R.string.m4399_network_error_no_connection, e);
        } finally {
            // Runs on every path, including the early returns from the catch blocks.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Failed responses carry status 0 and null body and headers, so callers must check the code
     * before reading them.
     */
    private static ApiResponse failure(int code, int messageId, IOException e) {
        Logger.logDebug("network failure %d: %s", code, e);
        return new ApiResponse(code, 0, ResourceUtils.getStringById(messageId), null, null);
    }

    private static <T> AlResult<T> parseError() {
        return new AlResult<>(AlResult.NETWORK_ERROR_PARSE_RESPONSE, false,
                ResourceUtils.getStringById(R.string.m4399_network_error_parse), null);
    }

    /**
     * The result is built on the calling thread; the callback is invoked without a null check on
     * the main thread.
     */
    static <T> void deliver(final Callback<T> callback, final AlResult<T> result) {
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    static void onMain(Runnable task) {
        // A Handler bound to the main looper works from any thread, including the executor's
        // workers.
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is sent as empty, and URLEncoder writes spaces as "+", e.g. {a=null,
            // b="x y"} encodes to "a=&b=x+y".
            String value = param.getValue() == null ? "" : param.getValue();
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Reads in 8 KB chunks until end of stream and closes the stream even when a read fails, so
     * the caller must not reuse it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
