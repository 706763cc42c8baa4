package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

/**
 * Stand-in for the China Telecom account sign-in SDK (a sign-in service, not rebuilt here): the auth
 * page as a view click listener sees it.
 */
public interface UiHandler {
    View findViewById(int id);

    /**
     * Goes on with the login that the click started.
     */
    void continueExecution();
}
