/*
 * Shows a confirm dialog about the game box: one button only dismisses it, the other dismisses it
 * and then downloads the game box package from the URL in the runtime config.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.StringRes;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * A message about the game box with a cancel button and one that downloads the game box.
 */
public class MessageDialog {

    public static void show(Activity activity, @StringRes int message) {
        // Resolves the string resource and always uses the download label.
        show(activity, ResourceUtils.getStringById(message), false);
    }

    /**
     * @param update whether the game box is there but too old, which labels the button "update"
     */
    public static void show(Activity activity, String message, boolean update) {
        // An activity that is not alive gets no dialog and no error.
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }
        // ActionDialog puts the positive button in the cancel (left) slot and the negative one
        // in the action slot.
        new ConfirmDialog(activity, new AbsDialog.DialogParams()
                .setPositiveButton(R.string.m4399_action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(update ? R.string.m4399_ope_game_box_action_update
                        : R.string.m4399_ope_game_box_action_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed before the download starts; the download URL is read from the
                        // runtime config when the button is tapped, not when the dialog is built.
                        dialog.dismiss();
                        new SdkInitializer().downloadPackage(SdkProvider.getInstance()
                                .getRuntimeConfig().gameBox.downloadUrl, AppChecker.PACKAGE_GAMECENTER);
                    }
                }), message).show();
    }
}
