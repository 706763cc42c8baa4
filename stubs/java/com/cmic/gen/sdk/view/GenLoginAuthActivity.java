package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

/**
 * Stand-in for the China Mobile sign-in SDK (a sign-in service, not rebuilt here): the auth page,
 * built from the theme: masked number, login button, privacy box and sentence, the host's extend
 * view. A login with the box unchecked shows the theme's toast; otherwise the host's loading dialog
 * runs around the answer.
 */
public class GenLoginAuthActivity extends Activity {
    private GenAuthnHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = GenAuthnHelper.getInstance(this);
        helper.authPage = this;
        final a theme = helper.theme;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView phone = new TextView(this);
        phone.setText(getIntent().getStringExtra("securityphone"));
        root.addView(phone);
        Button login = new Button(this);
        login.setText(theme.loginText);
        root.addView(login);
        final CheckBox box = new CheckBox(this);
        box.setChecked(theme.privacyChecked);
        box.setText(theme.privacyText);
        root.addView(box);
        if (theme.extendView != null) {
            if (theme.extendView.getParent() != null) {
                ((ViewGroup) theme.extendView.getParent()).removeView(theme.extendView);
            }
            root.addView(theme.extendView);
        }
        setContentView(root);
        login.setOnClickListener(v -> {
            if (!box.isChecked()) {
                Toast.makeText(this, theme.uncheckedToast, Toast.LENGTH_SHORT).show();
                return;
            }
            if (theme.loading != null) {
                theme.loading.a(this, null);
            }
            helper.answer(true);
            if (theme.loading != null) {
                theme.loading.b(this, null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        helper.answer(false);
        finish();
    }
}
