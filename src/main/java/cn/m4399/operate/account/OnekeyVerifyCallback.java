/*
 * Holds the context of one quick-login attempt and continues it once the switch check returns. A
 * passing check starts the one-key login, with OnekeyLoginCallback handling the labels; a failing
 * check falls back to web login with the OAuth main and backup URLs. Its fields are shared with
 * OnekeyLoginCallback and WebLoginClickListener, which read the manager, activity and dialog from
 * here.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;

class OnekeyVerifyCallback implements Callback<Void> {
    final AccountLoginManager manager;
    final QuickLoginFlow flow;
    final Activity activity;
    final Dialog dialog;
    final OauthModel model;
    final OauthRequester requester;

    OnekeyVerifyCallback(AccountLoginManager manager, QuickLoginFlow flow, Activity activity,
                         Dialog dialog, OauthModel model, OauthRequester requester) {
        this.manager = manager;
        this.flow = flow;
        this.activity = activity;
        this.dialog = dialog;
        this.model = model;
        this.requester = requester;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            flow.oneKeyLogin(new OnekeyLoginCallback(this));
        } else {
            manager.loginWithUrls(activity, dialog, model.webMainUrl, model.webBackupUrl,
                    requester);
        }
    }

    /**
     * Each listener opens its URL through the same manager and activity this callback holds.
     */
    View.OnClickListener createClickListener(String url) {
        return new WebLoginClickListener(this, url);
    }
}
