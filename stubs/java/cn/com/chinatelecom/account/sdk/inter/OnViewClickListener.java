package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

/**
 * Stand-in for the China Telecom account sign-in SDK (a sign-in service, not rebuilt here): a click
 * on one of the auth page's views named in AuthViewConfig.
 */
public interface OnViewClickListener {
    void onClick(View view, UiHandler handler);
}
