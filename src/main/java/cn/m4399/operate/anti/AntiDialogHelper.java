/*
 * Fetches server window configuration and shows the real-name dialog or the manual-check dialog
 * that goes with the anti-addiction dialog. fetchWindowData posts the device, user state and a
 * window key, forwards only code 200 responses and shows a toast for the rest. showAntiDialog then
 * picks the dialog from the response's type field. Both dialog paths register an init callback on
 * SdkProvider that closes them, and clear it when they are dismissed. Confirming in either dialog
 * goes through confirmAndDismiss, which re-logs in and only then closes the dialog and notifies
 * the caller.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AuthDialogModel;
import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.ManualCheckInfo;
import cn.m4399.operate.WindowConfig;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;

public class AntiDialogHelper {
    private static final String LABEL_INDEX_URL = "https://m.gameapi.example/openapiv2/label-index.html";

    /**
     * Shows the identify dialog on top of the anti dialog, which stays visible. Close dismisses
     * only the identify dialog, while the result callback and the init callback dismiss both
     * dialogs.
     */
    private static void showDefaultAntiDialog(Activity activity, AgaDialog antiDialog, AlResult<ConfigResponse> result, Callback<Void> cb) {
        // show real name authentication dialog.
        AuthDialogModel authModel = new AuthDialogModel();
        authModel.parse(result.data().getJson());
        final IdentifyAuthDialog dialog = new IdentifyAuthDialog(activity, authModel);
        dialog.setCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        }).setAccountClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAndDismiss(activity, dialog, cb);
            }
        }).setResultCallback(new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                dialog.dismiss();
                antiDialog.dismiss();
            }
        });
        // Registered so that an SDK init result closes both dialogs; the dismiss listener below
        // resets it to null.
        SdkProvider.getInstance().setInitCallback(new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                dialog.dismiss();
                antiDialog.dismiss();
            }
        });
        dialog.show();
        // Clear the callback once the dialog is dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkProvider.getInstance().setInitCallback(null);
            }
        });
    }

    /**
     * Used for type 4. The caller has already dismissed the anti dialog, and cancelling this
     * dialog shows it again.
     */
    private static void showFullscreenAntiDialog(Activity activity, AgaDialog antiDialog, AlResult<ConfigResponse> result, Callback<Void> cb) {
        // show manual-check dialog.
        ManualCheckInfo info = new ManualCheckInfo();
        info.parse(result.data().getJson());
        final ManualCheckDialog manualDialog = new ManualCheckDialog(activity, info);
        manualDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses cancel() rather than dismiss() so the cancel listener below brings the anti
                // dialog back. The confirm and init paths use dismiss, so the anti dialog stays
                // closed on those paths.
                manualDialog.cancel();
            }
        }).setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAndDismiss(activity, manualDialog, cb);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Show the anti dialog again.
                try {
                    // Any exception from showing the anti dialog again is printed and swallowed.
                    antiDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Unlike the default path, an init result here dismisses only this dialog. Dismissing does
        // not fire the cancel listener, so the anti dialog is not shown again.
        SdkProvider.getInstance().setInitCallback(new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                manualDialog.dismiss();
            }
        });
        manualDialog.show();
        // Clear the callback once the dialog is dismissed.
        manualDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkProvider.getInstance().setInitCallback(null);
            }
        });
    }

    /**
     * Runs the relogin flow with the given code. On failure the dialog stays open. On success the
     * dialog is dismissed before cb, which may be null, receives OK.
     */
    private static void confirmAndDismiss(Activity activity, final DialogInterface dialog, final Callback<Void> cb) {
        AccountActions.reloginAfterAgreement(activity, 21, new Callback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (!result.success()) {
                    return;
                }

                dialog.dismiss();
                if (cb != null) {
                    cb.onResult(AlResult.OK);
                }
            }
        });
    }

    /**
     * Fetches the same window config and shows an identify dialog that has only a close handler.
     * Non-200 responses never reach this callback, and a forwarded result that is not a success is
     * ignored.
     */
    public static void showLabelIndexDialog(final Activity activity) {
        fetchWindowData(new Callback<ConfigResponse>() {
            @Override
            public void onResult(AlResult<ConfigResponse> result) {
                if (!result.success()) {
                    return;
                }

                AuthDialogModel authModel = new AuthDialogModel();
                authModel.parse(result.data().getJson());
                final IdentifyAuthDialog dialog = new IdentifyAuthDialog(activity, authModel);
                dialog.setCloseClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * The anti dialog stays up unless the response type is 4.
     */
    public static void showAntiDialog(final Activity activity, final AgaDialog antiDialog, final Callback<Void> cb) {
        fetchWindowData(new Callback<ConfigResponse>() {
            @Override
            public void onResult(AlResult<ConfigResponse> result) {
                if (!result.success()) {
                    return;
                }

                // Config to show a different dialog for anti-addiction.
                int type = result.data().getJson().optInt("type");
                if (type == 4) {
                    antiDialog.dismiss();
                    showFullscreenAntiDialog(activity, antiDialog, result, cb);
                } else {
                    showDefaultAntiDialog(activity, antiDialog, result, cb);
                }
            }
        });
    }

    /**
     * Sends the same request as fetchWindowData but with the OK-window key, parsed as
     * WindowConfig. Every result, whatever its code, is forwarded, so RealNameCallback sees
     * failures too.
     */
    static void fetchOkWindowConfig(final Callback<WindowConfig> cb) {
        HashMap<String, String> map = new HashMap<>();
        map.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        map.put("state", SdkProvider.getInstance().getUser().state);
        map.put("key", "sdk_smrz_window_ok");

        HttpClient.create()
                .url(LABEL_INDEX_URL)
                .params(map)
                .request(WindowConfig.class, new Callback<WindowConfig>() {
                    @Override
                    public void onResult(AlResult<WindowConfig> result) {
                        cb.onResult(result);
                    }
                });
    }

    /**
     * Only code 200 reaches the callback. Any other code shows the result message as a toast, and
     * the callback is never called.
     */
    private static void fetchWindowData(final Callback<ConfigResponse> callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        map.put("state", SdkProvider.getInstance().getUser().state);
        map.put("key", "sdk_smrz_window_v2");

        HttpClient.create()
                .url(LABEL_INDEX_URL)
                .params(map)
                .request(ConfigResponse.class, new Callback<ConfigResponse>() {
                    @Override
                    public void onResult(AlResult<ConfigResponse> result) {
                        if (result.code() == 200) {
                            callback.onResult(result);
                        } else {
                            ActivityUtils.showToast(result.message());
                        }
                    }
                });
    }
}
