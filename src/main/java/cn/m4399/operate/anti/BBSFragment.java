/*
 * A full-screen web page fragment that exposes the current user's uid and access token, together
 * with the app's client id, to page script through a JavaScript object named operateSDK.
 */
package cn.m4399.operate.anti;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registered before super.onViewCreated, so the object already exists before the base
        // class does anything with the web view.
        webView.addJsInterface(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class BBSJsInterface {

        @JavascriptInterface
        public String getUser() {
            // Reads the user at call time and returns a JSON object with uid, accessToken and
            // clientId, or an empty string if building it throws JSONException.
            String ret = "";
            UserModel user = SdkProvider.getInstance().getUser();
            try {
                ret = new JSONStringer().object()
                        .key("uid").value(user.uid)
                        .key("accessToken").value(user.accessToken)
                        .key("clientId").value(SdkProvider.getInstance().getRuntimeConfig().app.clientId)
                        .endObject()
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }
    }

}
