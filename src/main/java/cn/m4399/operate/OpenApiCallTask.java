/*
 * Wraps one OpenApiRequester.request call with a fixed context and parameter map as a Callable, so
 * it can be handed to an executor; call returns the request's string result and passes its
 * exceptions on to the caller.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.Callable;

final class OpenApiCallTask implements Callable {
    final Context context;
    final HashMap params;
    final OpenApiRequester owner;

    OpenApiCallTask(OpenApiRequester owner, Context context, HashMap params) {
        this.owner = owner;
        this.context = context;
        this.params = params;
    }

    private String load() throws Exception {
        return OpenApiRequester.request(context, params);
    }

    @Override
    public final Object call() throws Exception {
        return OpenApiRequester.request(context, params);
    }
}
