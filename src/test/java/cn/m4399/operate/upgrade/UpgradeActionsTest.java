/*
 * Drives upgrade flows end to end through UpgradeActions and OperateCenter, steering the server's
 * answers through server.state keys that are set before each call. Each flow reports through
 * recorder listeners, which append "name:code" and "name:stateN" strings to told. A test can then
 * wait on one string with awaitTold or compare the whole sequence. An UpgradeModel handed to
 * onFinished is kept in model, which is what check returns. Tests that need the runtime config
 * call loadConfig first, while the download and patch tests call check without it.
 */
package cn.m4399.operate.upgrade;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.FileMd5;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.StartSupport;
import cn.m4399.operate.UpgradeDownloadTask;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Listener;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.app.ConfirmDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Upgrade check, download, patch merge and install against the upgrade stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActionsTest extends StartSupport {

    @Before
    public void setUpSdk() {
        // Run again before each test, so every test works on options built from the application
        // context, the SDK name and the "operate" authority.
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication())
                .setSdkName(SdkProvider.SDK_NAME).setAuthority("operate"));
        // The options outlive a test; the download folder is this test's.
        Sdk.getOptions().setMainDir(null);
    }

    /**
     * Only single-argument progress calls are recorded, so onProgress(4) from the "install"
     * recorder adds "install:state4". Calls with zero or several arguments leave told unchanged.
     */
    private <T> UpgradeProgress<T> recorder(final String name) {
        return new UpgradeProgress<T>() {
            @Override
            public void onProgress(long... args) {
                if (args.length == 1) {
                    told.add(name + ":state" + args[0]);
                }
            }

            @Override
            public void onFinished(int code, String message, T data) {
                // onFinished(0, ...) from the "download" recorder adds "download:0". Data of any
                // type other than UpgradeModel, null included, leaves model as it was.
                told.add(name + ":" + code);
                if (data instanceof UpgradeModel) {
                    model = (UpgradeModel) data;
                }
            }
        };
    }

    /**
     * The last UpgradeModel any recorder finished with. Within one test it is never cleared, so
     * check returns whatever the latest finish delivered.
     */
    private UpgradeModel model;

    /**
     * Blocks through waitFor until told holds exactly this string. A different code, such as
     * "check:500", does not satisfy it.
     */
    private void awaitTold(final String what) throws Exception {
        waitFor(what, new Cond() {
            @Override
            public boolean holds() {
                return told.contains(what);
            }
        });
    }

    /**
     * The SDK on the game's activity, with its runtime config.
     */
    private void loadConfig() throws Exception {
        // The callback records "config" whatever the result, so loadConfig returns once init
        // answers, not only when init succeeds.
        SdkProvider.getInstance().init(game, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                told.add("config");
            }
        });
        awaitTold("config");
    }

    /**
     * Returns only after the check has finished with code 200, and gives back the model delivered
     * with that finish.
     */
    private UpgradeModel check() throws Exception {
        UpgradeActions.fetchUpgradeInfo(this.<UpgradeInfo>recorder("check"));
        awaitTold("check:200");
        return model;
    }

    @Test
    public void aForcedUpgradeAtStartShowsTheServersVersion() throws Exception {
        // A forced update in the config override makes start-up show the upgrade dialog. That
        // dialog still has a next-time button, unlike the upgrade.compel case in the next test.
        server.state.put("config.override", new JSONObject()
                .put("update", new JSONObject().put("forced", true)));

        OperateCenter.getInstance().init(game, listener("game"));

        waitFor("the upgrade dialog", new Cond() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof UpgradeDialog;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The expected version is one above the app's own version code, for example code 12 gives
        // "1.13", shown in the title as "New version 1.13".
        String version = "1." + (AppUtils.getVersionCode() + 1);
        assertEquals("New version " + version,
                ((TextView) dialog.findViewById(R.id.m4399_id_tv_dialog_title)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.m4399_ope_upd_tv_message)).getText()
                .toString().contains("Version " + version));

        // "Next time" closes it, and start-up goes on to the purchase check.
        assertNull(shadowOf(game).peekNextStartedActivity());
        // idleMainLooper runs what the click posted. Only after it runs is the dialog closed and
        // the next activity queued on the game.
        dialog.findViewById(R.id.m4399_id_tv_negative).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNotNull(shadowOf(game).peekNextStartedActivity());
        // By this point neither the game's listener nor anything else in this start-up has written
        // to told.
        assertTrue(told.isEmpty());
    }

    @Test
    public void aCompulsoryUpgradeHasNoNextTimeAndTwoBacksQuit() throws Exception {
        // upgrade.compel makes the check return a compulsory upgrade. Here the config is loaded
        // first, unlike in the download tests.
        server.state.put("upgrade.compel", true);
        loadConfig();
        UpgradeModel upgrade = check();

        // Forgets kills from earlier tests, so wasKilled below can only be true because of this
        // dialog's second back press.
        ShadowProcess.clearKilledProcesses();
        UpgradeActions.showDialog(upgrade, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A compulsory dialog has no negative button at all, so findViewById returns null.
        assertNull(dialog.findViewById(R.id.m4399_id_tv_negative));
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aDownloadCompletesOnlyWithTheServersMd5() throws Exception {
        // With no installed package given to the server, the check offers the full package, so
        // isPatchUpgrade is false.
        UpgradeModel upgrade = check();
        assertFalse(upgrade.isPatchUpgrade());

        // A leftover file longer than the server's copy is fetched again from the start.
        File stale = new File(upgrade.tempFilePath());
        stale.getParentFile().mkdirs();
        // The file holds 100 × 1024 = 102400 zero bytes. The md5 check below fails unless the
        // whole file ends up as the server's copy.
        Files.write(stale.toPath(), new byte[100 * 1024]);
        UpgradeActions.downloadUpgrade(upgrade, this.<Void>recorder("download"));
        awaitTold("download:0");
        assertTrue(FileMd5.verify(upgrade.tempFilePath(), upgrade.apkMd5()));
        assertTrue(upgrade.havePreparedFile());

        final List<AlResult<Void>> results = new ArrayList<>();
        File other = new File(upgrade.tempFilePath() + ".other");
        // Same URL, a separate path, and a 32-digit hex md5 that the test expects not to match.
        // The task therefore downloads and then rejects the file.
        new UpgradeDownloadTask(new Listener<Void>() {
            @Override
            public void onComplete(AlResult<Void> result) {
                results.add(result);
            }
        }).execute(upgrade.downloadUrl(), other.getPath(), "0123456789abcdef0123456789abcdef");
        waitFor("the second download", new Cond() {
            @Override
            public boolean holds() {
                return !results.isEmpty();
            }
        });
        // A mismatch ends with STATUS_ERROR and the md5 error string, and the rejected file is
        // deleted from disk.
        assertEquals(UpgradeDownloadTask.STATUS_ERROR, results.get(0).code());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.m4399_download_error_md5),
                results.get(0).message());
        assertFalse(other.exists());
    }

    @Test
    public void aPatchIsMergedIntoTheNewPackageAndHandedToTheInstaller() throws Exception {
        File installed = new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        // With the installed APK's bytes in server.state, the check answers with a patch upgrade
        // whose size is below the full APK size.
        server.state.put("upgrade.installed", Files.readAllBytes(installed.toPath()));
        UpgradeModel upgrade = check();
        assertTrue(upgrade.isPatchUpgrade());
        assertTrue(upgrade.upgradeSize() < upgrade.apkSizeByte());

        UpgradeActions.downloadUpgrade(upgrade, this.<Void>recorder("download"));
        awaitTold("download:0");
        // Install runs on the finished download. Its recorder reports two single-number states
        // before finishing with 0.
        UpgradeActions.installUpgrade(upgrade, this.<Void>recorder("install"));
        awaitTold("install:0");

        // The whole told sequence, in order: one check, a download with no single-number progress,
        // then install states 4 and 5 and the install finish.
        assertEquals("[check:200, download:0, install:state4, install:state5, install:0]", told.toString());
        // After install, the temp file matches the full APK's md5, so the patch has been merged
        // into the complete package at that path.
        assertTrue(FileMd5.verify(upgrade.tempFilePath(), upgrade.apkMd5()));
        // getNextStartedActivity takes the intent off the application's queue; its type is the
        // standard APK MIME type.
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(installer);
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void anAnswerOutsideTheKnownCodesShowsTheRetryPrompt() throws Exception {
        final List<AlResult<UpgradeModel>> results = new ArrayList<>();
        loadConfig();
        // The 500 code is set after loadConfig, so loading the config is not affected by it.
        server.state.put("upgrade.code", 500);

        UpgradeActions.fetchUpgradeInfo(new Callback<UpgradeModel>() {
            @Override
            public void onResult(AlResult<UpgradeModel> result) {
                results.add(result);
            }
        });
        waitFor("the retry prompt", new Cond() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof ConfirmDialog;
            }
        });
        // While the prompt is up, the callback has not been called at all.
        assertTrue(results.isEmpty());

        // Retrying asks again; "already the latest" is handed on.
        server.state.remove("upgrade.code");
        // The state is changed before Retry is clicked, so the second request gets the "latest"
        // answer.
        server.state.put("upgrade.latest", 0);
        TextView retry = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.m4399_id_tv_positive);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        waitFor("the check result", new Cond() {
            @Override
            public boolean holds() {
                return !results.isEmpty();
            }
        });
        // 10501 is the code the callback receives for that answer. The first try's 500 is never
        // delivered.
        assertEquals(10501, results.get(0).code());
    }
}
