/*
 * Handles the upgrade-info response during init. When the request succeeds, it shows the upgrade
 * dialog and continues to the agreement step once that dialog is dismissed. Otherwise it goes
 * straight to the agreement step, except for codes other than 200, 10501 and 610, which only log
 * and stop the init flow there.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.upgrade.UpgradeActions;
import cn.m4399.operate.upgrade.UpgradeModel;

class UpgradeCheckCallback implements Callback<UpgradeModel> {
    /**
     * Both fields are read by UpgradeDismissListener, which resumes the flow with the same
     * activity and config.
     */
    final Activity activity;
    final ConfigModel config;

    UpgradeCheckCallback(Activity activity, ConfigModel config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void onResult(AlResult<UpgradeModel> result) {
        int code = result.code();
        if (code == 200) {
            // A 200 response whose payload reports an unsuccessful request skips the dialog rather
            // than stopping init.
            if (result.data().isRequestSuccess()) {
                UpgradeActions.showDialog(result.data(), new UpgradeDismissListener(this));
            } else {
                UserEventReporter.showAgreement(activity, config);
            }
        } else if (code == 10501 || code == 610) {
            // These result codes skip the upgrade check.
            UserEventReporter.showAgreement(activity, config);
        } else {
            Logger.logDebug("Quick check upgrade failed: %s", result.message());
        }
    }

}
