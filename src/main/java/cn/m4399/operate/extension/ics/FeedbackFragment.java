/*
 * Shows a full-screen web page for submitting feedback, with a navigation bar whose tools either
 * go back within the page or close straight to the game. A script interface named
 * "CommitComplaintsSuccess" reports a successful submit, and that closes the activity. The back
 * arrow uses the inherited back handling, and the title comes from the value the fragment was
 * started with.
 */
package cn.m4399.operate.extension.ics;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.app.NavBar;

public class FeedbackFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ComplaintsJSHandler jsHandler = new ComplaintsJSHandler();
        // Page scripts call this handler under the name "CommitComplaintsSuccess"; its listener is
        // what closes the activity.
        webView.addJsInterface(jsHandler, "CommitComplaintsSuccess");
        jsHandler.setListener(new ComplaintsJSHandler.ComplaintListener() {
            @Override
            public void onCommitSuccess() {
                closeActivity();
            }
        });

        new NavBar(findView(R.id.m4399_navigation_bar))
                .setOnBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shouldInterceptBack();
                    }
                })
                .setTitle(getTitle())
                .addTools(
                        R.layout.m4399_ope_extension_nav_tools_iv_text,
                        new NavBar.ClickableItem(R.id.m4399_ope_id_iv_service, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The service icon moves back one step within the web page instead
                                // of leaving it.
                                goBack();
                            }
                        }),
                        new NavBar.ClickableItem(R.id.m4399_ope_id_tv_to_game, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeToGame();
                            }
                        })
                );
    }

    private void closeToGame() {
        FragmentActivity activity = getActivity();
        if (AppChecker.isActivityAlive(activity)) {
            // Sends the close broadcast and then finishes, the same steps CustomerServiceJs takes
            // for backToGame. Both are skipped if the activity is already gone.
            DialogHelper.sendCloseBroadcast(activity);
            activity.finish();
        }
    }
}
