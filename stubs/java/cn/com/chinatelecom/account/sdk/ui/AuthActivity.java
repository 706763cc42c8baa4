package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;

/**
 * Stand-in for the China Telecom account sign-in SDK (a sign-in service, not rebuilt here): the auth
 * page. It shows the host layout of AuthPageConfig with the masked number, logo and privacy text of
 * AuthViewConfig. Views named in AuthViewConfig's click list go to its listener first; the login
 * button then logs in when the listener calls continueExecution.
 */
public class AuthActivity extends Activity {
    private CtAuth auth;
    private final UiHandler handler = new UiHandler() {
        @Override
        public View findViewById(int id) {
            return AuthActivity.this.findViewById(id);
        }

        @Override
        public void continueExecution() {
            auth.answer(0, "success");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = CtAuth.getInstance();
        auth.authPage = this;
        AuthPageConfig page = auth.pageConfig;
        final AuthViewConfig view = auth.viewConfig;
        setContentView(page.authLayoutId);
        final int[] ids = page.authViewIds;

        ((TextView) findViewById(ids[1])).setText(auth.maskedNumber());
        if (view.logoRes != 0) {
            ((ImageView) findViewById(view.logoViewId)).setImageResource(view.logoRes);
        }
        TextView privacy = findViewById(view.privacyTextViewId);
        privacy.setText(view.privacyText);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(ids[0]).setOnClickListener(v -> onBackPressed());
        View otherWay = findViewById(ids[6]);
        if (otherWay != null) {
            otherWay.setOnClickListener(v -> auth.answer(80201, "other login way"));
        }
        findViewById(ids[3]).setOnClickListener(v -> {
            if (view.clickViewIds.contains(v.getId())) {
                view.clickListener.onClick(v, handler);
            } else {
                handler.continueExecution();
            }
        });
        for (int id : view.clickViewIds) {
            View v = findViewById(id);
            if (id != ids[3] && v != null) {
                v.setOnClickListener(clicked -> view.clickListener.onClick(clicked, handler));
            }
        }
    }

    @Override
    public void onBackPressed() {
        auth.answer(80200, "user cancelled");
    }
}
