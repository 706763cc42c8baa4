/*
 * Turns API interfaces into blocking calls to one open-API endpoint. create returns a dynamic
 * proxy; each tagged method builds a parameter map, runs an OpenApiCallTask on a new thread and
 * waits for it, and request performs the HTTP call and returns the result text.
 */
package cn.m4399.operate;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Calls the payment provider's open API. {@link #create(Class)} gives an implementation of an API
 * interface, such as {@link ErrorLogApi}, whose methods call the open API method named by their
 * {@link Action} tag.
 */
public final class OpenApiRequester {
    static final String URL = "https://openapi.pay.example/gateway.do";
    private final Context context;

    public OpenApiRequester(Context context) {
        // The application context is kept, so the requester holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Each call of the returned object blocks until the open API answers, and returns its result
     * or throws its error.
     */
    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> api) {
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Action action = method.getAnnotation(Action.class);
                // Any method without an Action tag is refused instead of sent.
                if (action == null) {
                    throw new UnsupportedOperationException(method.getName());
                }
                // Only the method name, app identity and timestamp are set here; the call's
                // arguments are not added to the map.
                HashMap<String, String> params = new HashMap<>();
                params.put("method", action.value());
                params.put("app", AppInfo.getPackageIdentity(context));
                params.put("timestamp", TimestampUtils.currentTimestamp());
                FutureTask<Object> task = new FutureTask<Object>(new OpenApiCallTask(OpenApiRequester.this, context, params));
                new Thread(task).start();
                try {
                    // The calling thread waits until the worker finishes, so a call from the main
                    // thread blocks it.
                    return task.get();
                } catch (ExecutionException e) {
                    // Unwrapping the ExecutionException makes the caller see the task's own
                    // exception.
                    throw e.getCause();
                }
            }
        });
    }

    /**
     * @return the "result" text of the answer
     * @throws IOException when the call fails or the answer's code is not 200
     */
    @SuppressWarnings("unchecked")
    static String request(Context context, HashMap params) throws Exception {
        ApiResponse response = HttpClient.create().url(URL).params(params).execute();
        JSONObject json = response.json();
        // A non-zero response code, a missing JSON body or a JSON code other than 200 all fail; a
        // body with code 500 and message denied throws "open api failed, denied".
        if (response.code() != 0 || json == null || json.optInt("code") != 200) {
            throw new IOException("open api failed, " + (json == null ? response.code() : json.optString("message")));
        }
        return json.optString("result");
    }
}
