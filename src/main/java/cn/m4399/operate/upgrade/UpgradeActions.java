/*
 * Drives an app self-upgrade from the main thread: a check reported to an UpgradeProgress, a
 * dialog on the SDK's current activity, a download run by UpgradeDownloadTask, and an install that
 * may first rebuild the package from a bsdiff patch. Hashing and merging run on the SDK executor,
 * and their results are posted back through mainHandler. The UpgradeModel is the shared state:
 * downloadUpgrade marks it locally ready, and installUpgrade reads its patch flag and file paths.
 */
package cn.m4399.operate.upgrade;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.FileMd5;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.R;
import cn.m4399.operate.UpgradeDownloadTask;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Listener;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.network.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import io.sigpipe.jbsdiff.Patch;

/**
 * The upgrade's steps: check, dialog, download (full package or patch), merge and install.
 */
public class UpgradeActions {
    /**
     * Progress values sent by installUpgrade: STATE_MERGE just before the merge is queued,
     * STATE_READY once the installer was opened.
     */
    private static final int STATE_MERGE = 4;
    private static final int STATE_READY = 5;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The quick check of start-up; the callback gets the server's code.
     */
    public static void fetchUpgradeInfo(Callback<UpgradeModel> callback) {
        // A fresh UpgradeChecker is used on each call, and unlike the other overload no MD5 is
        // computed.
        new UpgradeChecker().checkAsync(callback);
    }

    /**
     * The full check: sends the MD5 of the installed package, so the server can offer a patch,
     * and looks at what is already downloaded. The data is an {@link UpgradeModel}.
     */
    public static void fetchUpgradeInfo(final UpgradeProgress<UpgradeInfo> progress) {
        // onStart runs on the calling thread before any work is queued, and onFinished later on
        // the main thread.
        progress.onStart();
        Sdk.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The whole installed package is hashed, so this runs on the executor. A null MD5
                // is sent as an empty string instead of ending the check.
                String source = Sdk.getAppContext().getApplicationInfo().sourceDir;
                String md5 = FileMd5.computeMd5(new File(source));
                final AlResult<UpgradeModel> result = UpgradeChecker.checkUpgrade(source,
                        md5 == null ? "" : md5, Sdk.getOptions().getMainDir());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.onFinished(result.code(), result.message(), result.data());
                    }
                });
            }
        });
    }

    public static void showDialog(UpgradeModel model, DialogInterface.OnDismissListener listener) {
        UpgradeDialog dialog = new UpgradeDialog(SdkProvider.getInstance().getActivity(), model);
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /**
     * Downloads the patch or the full package, resuming what is on disk. An upgrade offered only
     * through the game box goes to the game box, or to its web page without it.
     */
    public static void downloadUpgrade(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        // A game-box-only upgrade is never downloaded here. The game box or web page is opened,
        // and the caller gets STATUS_ERROR with an explanatory string, so its flow ends like a
        // failed download. onStart is not called on this path.
        if (!model.isNotGameBox()) {
            openGameBox(model);
            progress.onFinished(UpgradeDownloadTask.STATUS_ERROR,
                    ResourceUtils.getStringById(R.string.m4399_ope_upd_in_game_box), null);
            return;
        }

        UpgradeStats.reportInsideDownload();
        // Start and progress are relayed unchanged. On success the model is marked ready before
        // onFinished, so the caller already sees that state. THREAD_POOL_EXECUTOR keeps the
        // download from queuing behind other AsyncTasks on the serial default executor.
        new UpgradeDownloadTask(new Listener<Void>() {
            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onProgress(long... progresses) {
                progress.onProgress(progresses);
            }

            @Override
            public void onComplete(AlResult<Void> result) {
                if (result.success()) {
                    model.markLocalReady();
                }
                progress.onFinished(result.code(), result.message(), null);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.downloadUrl(),
                model.tempFilePath(), model.downloadMd5());
    }

    private static void openGameBox(UpgradeModel model) {
        // There are three outcomes, each with its own stat: open the game's details in the
        // installed game box, only report that the web address is missing, or open that address.
        if (model.isGameBoxInstalled()) {
            UpgradeStats.reportYxh(UpgradeStats.YXH_ACTION);
            new GameBoxLauncher().forGameDetails().showOn(SdkProvider.getInstance().getActivity());
        } else if (TextUtils.isEmpty(model.altUrl())) {
            UpgradeStats.reportYxh(UpgradeStats.YXH_WAP_URL_NULL);
        } else {
            UpgradeStats.reportWap();
            // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to
            // start the activity.
            Sdk.getAppContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.altUrl()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Merges a downloaded patch into the full package first, then hands the package to the
     * system installer.
     */
    public static void installUpgrade(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        progress.onStart();
        // Non-patch upgrades, and patch upgrades where haveLocalApk() is true, skip the merge and
        // install at once on the calling thread.
        if (!model.isPatchUpgrade() || model.haveLocalApk()) {
            install(model, progress);
            return;
        }

        progress.onProgress(STATE_MERGE);
        Sdk.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final boolean merged = mergePatch(model.getSourceDir(), model.tempFilePath(),
                        model.apkFilePath(), model.apkMd5());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The merge writes apkFilePath() while install reads tempFilePath(), so
                        // prepareTempFile runs between them. On failure the caller gets the merge
                        // error string and no install is tried.
                        if (merged) {
                            model.prepareTempFile();
                            install(model, progress);
                        } else {
                            progress.onFinished(UpgradeDownloadTask.STATUS_ERROR,
                                    ResourceUtils.getStringById(R.string.m4399_ope_upd_merge_error), null);
                        }
                    }
                });
            }
        });
    }

    private static void install(UpgradeModel model, UpgradeProgress<Void> progress) {
        // STATE_READY goes out before STATUS_OK, so a listener reaches the ready state before the
        // flow ends. A false from installApk skips both and ends with the install error string.
        if (AppUtils.installApk(model.tempFilePath())) {
            UpgradeStats.reportInsideInstall();
            // Ready: the dialog offers "install now" again in case the installer was left.
            progress.onProgress(STATE_READY);
            progress.onFinished(UpgradeDownloadTask.STATUS_OK, "", null);
        } else {
            progress.onFinished(UpgradeDownloadTask.STATUS_ERROR,
                    ResourceUtils.getStringById(R.string.m4399_ope_upd_install_error), null);
        }
    }

    /**
     * Builds the new package from the installed one and the bsdiff patch; true when its MD5 is
     * the server's. A broken patch is deleted, so it is downloaded again.
     */
    static boolean mergePatch(String sourcePath, String patchPath, String apkPath, String apkMd5) {
        try (OutputStream out = new FileOutputStream(apkPath)) {
            // Both the installed package and the patch are read whole into memory, so memory use
            // grows with their sizes.
            Patch.patch(HttpClient.readAll(new FileInputStream(sourcePath)),
                    HttpClient.readAll(new FileInputStream(patchPath)), out);
        } catch (Exception e) {
            // Any failure, including a missing file, deletes both the partial output and the
            // patch, so neither is reused.
            Logger.logErrorAlways("Merge patch failed: %s", e);
            FileUtils.delete(apkPath);
            FileUtils.delete(patchPath);
            return false;
        }
        // A merge that completes but has the wrong MD5 is handled like a failure: both files are
        // deleted and false is returned.
        if (FileMd5.verify(apkPath, apkMd5)) {
            return true;
        }
        FileUtils.delete(apkPath);
        FileUtils.delete(patchPath);
        return false;
    }
}
