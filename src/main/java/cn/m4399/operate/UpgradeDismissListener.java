/*
 * Resumes init after the upgrade dialog closes by running the agreement step with the activity and
 * config held by the owning UpgradeCheckCallback.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class UpgradeDismissListener implements DialogInterface.OnDismissListener {
    final UpgradeCheckCallback owner;

    UpgradeDismissListener(UpgradeCheckCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        UserEventReporter.showAgreement(owner.activity, owner.config);
    }
}
