package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.CtAuth;

/**
 * Stand-in for the China Telecom account sign-in SDK (a sign-in service, not rebuilt here): the
 * privacy page. It shows the host webview layout titled with the extra privacyProtocolTitle; the
 * page at privacyProtocolUrl is not loaded.
 */
public class PrivacyWebviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtAuth auth = CtAuth.getInstance();
        setContentView(auth.pageConfig.webviewLayoutId);
        TextView title = findViewById(auth.viewConfig.webviewTitleId);
        if (title != null) {
            title.setText(getIntent().getStringExtra("privacyProtocolTitle"));
        }
        findViewById(auth.pageConfig.webviewViewIds[0]).setOnClickListener(v -> finish());
    }
}
