/*
 * Routes the base fragment's hooks to overridable defaults. View setup calls bindStatusView, and
 * back interception asks onBackPressed, so subclasses override these rather than the AbsFragment
 * methods.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Base of the pages shown in {@link OperateActivity}.
 */
public abstract class OperateFragment extends AbsFragment {

    @Override
    protected void initViews() {
        bindStatusView();
    }

    /**
     * Binds the page's views after inflation; empty by default.
     */
    protected void bindStatusView() {
        // default is empty
    }

    /**
     * Called to run the page's job again; empty by default.
     */
    public void onRetry() {
        // default is empty
    }

    /**
     * @return true when the page handled the back key
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean shouldInterceptBack() {
        // Back is intercepted exactly when onBackPressed reports that it handled the key.
        return onBackPressed();
    }

    protected SdkProvider getSdkProvider() {
        return SdkProvider.getInstance();
    }

    protected OperateActivity hostActivity() {
        // The cast is unchecked, so hosting in another activity throws ClassCastException. The
        // method gives null while the fragment is detached.
        return (OperateActivity) getActivity();
    }
}
