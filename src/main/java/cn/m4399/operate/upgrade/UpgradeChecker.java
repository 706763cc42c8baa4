/*
 * Asks the upgrade endpoint whether a newer build exists, sending the device info JSON and the
 * app's version code. checkUpgrade blocks on the request and also sends the source file's MD5. On
 * success it fills the model with the source path and MD5 and lets it inspect the download
 * directory. checkAsync posts the request and passes accepted results to a callback, or shows a
 * retry dialog for other codes.
 */
package cn.m4399.operate.upgrade;

import android.content.DialogInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;

/**
 * Requests the upgrade information from the server.
 */
class UpgradeChecker {
    private final static String CHECK_URL = "https://api.gamesdk.example/openapiv2/check-upgrade.html";

    static AlResult<UpgradeModel> checkUpgrade(String path, String md5, String downloadDir) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());

        params.put("versioncode", String.valueOf(AppUtils.getVersionCode()));
        params.put("md5File", md5);

        // Send request
        AlResult<UpgradeModel> result = HttpClient.create().url(CHECK_URL).params(params)
                .execute(UpgradeModel.class);

        UpgradeModel upgrade;
        // On failure an empty model is still built, so callers always get a model carrying the
        // code and message set below.
        if (!result.success()) {
            upgrade = new UpgradeModel();
        } else {
            upgrade = result.data();
            upgrade.setSourceDir(path)
                    .setSourceMd5(md5)
                    .prepare(downloadDir);
        }
        upgrade.setCode(result.code()).setMessage(result.message());

        // The returned result keeps the status of the HTTP result but carries the prepared model
        // as its data.
        return new AlResult<>(result, upgrade);
    }

    void checkAsync(final Callback<UpgradeModel> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("versioncode", String.valueOf(AppUtils.getVersionCode()));

        HttpClient.create().url(CHECK_URL).params(params)
                .request(UpgradeModel.class, new Callback<UpgradeModel>() {
                    @Override
                    public void onResult(AlResult<UpgradeModel> result) {
                        int code = result.code();
                        // Only 200, 610 and 10501 reach the callback. For the latter two, a
                        // non-success result gets an empty model. Any other code opens the error
                        // dialog and the callback is not called.
                        if (code != 200 && code != 610 && code != 10501) {
                            showCheckError(result.message(), callback);
                        } else {
                            UpgradeModel upgradeModel = result.success() ? result.data()
                                    : new UpgradeModel();
                            // Copies the code and message onto the model so callers can read them
                            // from the model alone.
                            upgradeModel.applyResult(result);

                            callback.onResult(new AlResult<>(result, upgradeModel));
                        }
                    }
                });
    }

    private void showCheckError(String message, final Callback<UpgradeModel> callback) {
        new ConfirmDialog(SdkProvider.getInstance().getActivity(), new AbsDialog.DialogParams()
                .setMessage(R.string.m4399_ope_upd_check_error)
                .setNegativeButton(R.string.m4399_action_retry,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retry re-issues the same request with the original callback, so
                                // each retry can end in another error dialog or in the callback.
                                checkAsync(callback);
                            }
                        }), message).show();
    }
}
