/*
 * A full-screen web page fragment that gives page script a description of the client through a
 * JavaScript object named clientNegotiation.
 */
package cn.m4399.operate.anti;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkProvider;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Added before super.onViewCreated, so it is in place before the base class works with the
        // web view.
        webView.addJsInterface(new Negotiation(), "clientNegotiation");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class Negotiation {

        @JavascriptInterface
        public String getClient() {
            // Builds JSON with the platform, device model, OS release, a fixed SDK name, the SDK
            // version, the app's clientId as appId, a fixed appVersion and supportForeignUser set
            // to true. A JSONException yields the empty object string instead.
            JSONStringer stringer = new JSONStringer();
            try {
                stringer.object().key("platform").value("Android")
                        .key("model").value(Build.MODEL)
                        .key("version").value(Build.VERSION.RELEASE)
                        .key("sdkName").value("op")
                        .key("sdkVersion").value(SdkProvider.getVersion())
                        .key("appId").value(SdkProvider.getInstance().getRuntimeConfig().app.clientId)
                        .key("appVersion").value("Android")
                        .key("supportForeignUser").value(true)
                        .endObject();
                return stringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "{}";
        }
    }

}
