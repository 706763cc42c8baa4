/*
 * Extends the full-screen back-to-game web fragment with its own corner layout. Once the view
 * exists, a backdrop tap broadcasts the close and finishes the page. Padding follows the static
 * fullscreen flag, and the container loses its rounded corners when showCorner is false. Back
 * handling goes through onBackPressed, and launch starts a subclass in OperateActivity with a
 * theme.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Web page of the user center, shown in a corner container over the game. It closes on the
 * user center close broadcast.
 */
public abstract class BaseCornerFragment extends HtmlFullScreenBackGameFragment {
    /**
     * Static, so the flags of the last start apply to the pages opened after it.
     */
    protected static boolean showCorner = true;
    /**
     * Defaults to false and is read each time a page's view is created.
     */
    protected static boolean fullscreen;

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_uc_corner_html;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tap on the backdrop closes the user center.
        findView(R.id.m4399_ope_id_rl_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeUserCenter();
            }
        });
        // Padding depends on fullscreen as it stands when this page's view is created.
        DialogHelper.applyPadding(getActivity(), findView(R.id.m4399_ope_id_rl_parent), fullscreen);
        // The view with this id must be a CornerLinearLayout, or the cast throws.
        if (!showCorner) {
            ((CornerLinearLayout) findView(R.id.m4399_ope_id_ll_container)).setRounded(false);
        }
    }

    /**
     * @return true when the page handled the back key
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean shouldInterceptBack() {
        return onBackPressed();
    }

    /**
     * Back asked by the page: closes it unless {@link #onBackPressed} handled it.
     */
    protected void handleBackPressed() {
        // Uses the same hook as shouldInterceptBack, so one override covers both the system back
        // key and backs requested by the page.
        if (!onBackPressed()) {
            close();
        }
    }

    protected void applyOrientation(int orientation) {
        setScreenOrientation(orientation);
    }

    protected void closeUserCenter() {
        // The broadcast needs an attached activity; a detached page still closes itself.
        if (getActivity() != null) {
            DialogHelper.sendCloseBroadcast(getActivity());
        }
        close();
    }

    protected void close() {
        // Both handleBackPressed and closeUserCenter end here, so overriding close changes how
        // both finish.
        closeActivity();
    }

    /**
     * @param titleMode 0: title and close tool, 1: no title, 2: user center (the page has its own)
     */
    public static void launch(Activity activity, Class<? extends BaseCornerFragment> fragment,
                              int titleMode, int theme, String title, String url) {
        // Title modes 1 and 2 both map to navigation 2; only mode 0 keeps navigation 0.
        HtmlFragment.builder().fragment(fragment)
                .title(title)
                .url(url)
                .setNavigation(titleMode == 0 ? 0 : 2)
                .startWithTheme(activity, theme, OperateActivity.class);
    }
}
