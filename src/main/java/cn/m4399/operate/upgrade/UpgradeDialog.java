/*
 * Drives the upgrade UI as a small state machine. CheckStep fetches fresh upgrade info, then moves
 * to DownloadStep when no prepared file exists, or to InstallStep when one does. Download and
 * install run through UpgradeActions, which reports back through the two UpgradeProgress listeners
 * held as fields; those listeners rewrite the shared state text, the positive button and the
 * spinner. A compulsory upgrade removes the "next time" button, blocks cancel, and turns back
 * presses into an app exit. The static download flag outlives a single dialog and decides whether
 * regaining focus redraws the "downloaded" text.
 */
package cn.m4399.operate.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.R;
import cn.m4399.operate.StatsTracker;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AndroidEnv;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Strings;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.progress.ProgressBarHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Three steps to upgrade:
 * <p>
 * <ul>
 * <li>STEP 1: CheckStep:     check upgrade info and local file
 * <li>STEP 2: DownloadStep:  local file not ready, download from remote.
 * <li>STEP 3: InstallStep:   local file ready, install it.
 */
class UpgradeDialog extends AbsDialog {
    private static final long BACK_PRESS_INTERVAL_MS = 2000;

    /**
     * Static, so once any InstallStep has been built the flag stays set for every later dialog
     * instance in the process.
     */
    private static boolean sDownloaded;
    /**
     * Starts as the model passed in, then is replaced by the freshly fetched model when the check
     * succeeds.
     */
    private UpgradeModel upgradeModel;
    private final RetryCounter retryCounter = new RetryCounter();

    public UpgradeDialog(@NonNull Activity activity, UpgradeModel model) {
        super(activity, new DialogParams()
                .setCancelable(!model.isCompel()) // Allow quit if not compel
                .setWidthRes(R.dimen.m4399_dialog_width_medium)
                .setLayout(R.layout.m4399_ope_upgrade_dialog_native));

        setOwnerActivity(activity);
        upgradeModel = model;
    }

    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String netType = AndroidEnv.networkType();
            // Only these five type strings count as mobile data; any other value, including an
            // unknown one, downloads directly without the traffic warning.
            boolean mobileNetwork = "2G".equals(netType) || "3G".equals(netType)
                    || "4G".equals(netType) || "5G".equals(netType)
                    || "MOBILE".equals(netType);

            if (mobileNetwork) {
                // The positive slot holds "cancel" and the negative slot "continue", so only the
                // negative button starts the download.
                new ConfirmDialog(getOwnerActivity(), new DialogParams()
                        .setMessage(R.string.m4399_ope_warning)
                        .setPositiveButton(R.string.m4399_action_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.m4399_action_goon,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startDownload();
                                    }
                                }),
                        R.string.m4399_ope_upd_traffic_tip).show();
            } else {
                startDownload();
            }
        }
    };

    private void startDownload() {
        StatsTracker.record(68);
        // The progress container is made visible and the spinner started right after the download
        // is requested; the download's own onStart then hides the info container.
        UpgradeActions.downloadUpgrade(upgradeModel, downloadProgress);
        setViewVisibleOrInvisible(R.id.m4399_ope_upd_ll_container_progress, true);
        showProgress(true);
    }

    private final UpgradeProgress<Void> downloadProgress = new UpgradeProgress<Void>() {
        @Override
        public void onStart() {
            setViewVisibleOrInvisible(R.id.m4399_ope_upd_ll_container_info, false);
        }

        /**
         * The view refreshes every 600ms, so each time calculates the "speed" with the previous
         * data.
         */
        private DownloadProgressView progressView;

        // args[0] is the bytes downloaded so far and args[1] the total. The first call creates the
        // progress view and starts its refresh loop; later calls only record the new count.
        @Override
        public void onProgress(long... args) {
            if (progressView == null) {
                progressView = new DownloadProgressView(args[0], args[1]);
                progressView.startRefresh();
            }

            progressView.setCurrent(args[0]);
        }

        @Override
        public void onFinished(int code, final String msg, Void none) {
            if (code == -1) {
                // -1 goes on to the InstallStep like a finished download.
                runStep(new InstallStep(true));
            } else if (code != 0) {
                // The spinner is stopped and the button restored so the user has something to
                // press after the error toast.
                showProgress(false);
                ActivityUtils.showToast(msg);
                // With the counter allowing values 0 through 5, six failures re-arm the download
                // button; from the seventh failure on, the button only shows the limit toast.
                if (retryCounter.canRetry()) {
                    retryCounter.increment();
                    setPositiveButton(R.string.m4399_action_retry, downloadClickListener);
                } else {
                    setPositiveButton(R.string.m4399_action_retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityUtils.showToastResource(R.string.m4399_ope_upd_retry_exceed);
                        }
                    });
                }
            } else {
                // A successful download (code 0) goes to InstallStep with auto-install, the same
                // path as code -1.
                UpgradeDialog.this.runStep(new InstallStep(true));
            }
        }
    };

    private final View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Installing again from the button reuses installProgress, so the same state texts and
            // retry handling apply.
            UpgradeActions.installUpgrade(upgradeModel, installProgress);
        }
    };

    private final UpgradeProgress<Void> installProgress = new UpgradeProgress<Void>() {

        @Override
        public void onStart() {
            setTextRes(R.id.m4399_ope_upd_tv_state, R.string.m4399_ope_upd_install_state_preparing);
        }

        @Override
        public void onProgress(long... args) {
            // 4: merging the patch, 5: ready to install.
            long state = args[0];
            if (state == 4) {
                setTextRes(R.id.m4399_ope_upd_tv_state,
                        R.string.m4399_ope_upd_state_merge);
            } else if (state == 5) {
                // At the ready state the spinner stops, the state text is cleared and the button
                // becomes "install now", so the user triggers the install.
                showProgress(false);
                setText(R.id.m4399_ope_upd_tv_state, "");
                setPositiveButton(R.string.m4399_ope_upd_install_now, installClickListener);
            }
        }

        @Override
        public void onFinished(int code, String message, Void none) {
            if (code != 0) {
                ActivityUtils.showToast(message);
                // On an install error, the install button is offered again while the retry counter
                // allows it. This listener never increments the counter; only download failures
                // do.
                if (retryCounter.canRetry()) {
                    showProgress(false);
                    setPositiveButton(R.string.m4399_ope_upd_install_now, installClickListener);
                }
            }
        }
    };

    @Override
    protected void initEvents() {
        // Game box to upgrade this game.
        View yxh = findViewById(R.id.m4399_ope_id_ll_box_upgrade);
        // The game box entry is shown or hidden from the model's flag, but stays clickable either
        // way when visible.
        yxh.setVisibility(upgradeModel.gameBoxButtonVisibility() ? View.VISIBLE : View.GONE);
        yxh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeStats.reportYxh(UpgradeStats.YXH_LABEL);
                StatsTracker.record(68);

                new GameBoxLauncher().forGameDetails()
                        .showOn(getOwnerActivity());
            }
        });
        // The upgrade information.
        TextView msg = (TextView) findViewById(R.id.m4399_ope_upd_tv_message);
        // CRLF breaks are turned into <br/> because Html.fromHtml collapses raw line breaks into
        // spaces.
        msg.setText(Html.fromHtml(upgradeModel.upgradeMsg().replaceAll("\r\n", "<br/>")));
        // Scrolling movement lets a long changelog scroll inside the fixed-size text view.
        msg.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The upgrade time.
        TextView time = (TextView) findViewById(R.id.m4399_ope_upd_tv_time);
        String formatStr = "yyyy-MM-dd";
        // dateline() is in milliseconds (parse multiplies the server's seconds by 1000), so it can
        // go straight into Date.
        String date = new SimpleDateFormat(formatStr, Locale.getDefault())
                .format(new Date(upgradeModel.dateline()));
        time.setText(ResourceUtils.formatStringById(R.string.m4399_ope_upd_time, date));

        // The dialog always opens at CheckStep, whatever state the model passed to the constructor
        // is in.
        runStep(new CheckStep());
    }

    @Override
    protected void initViews() {
        // Touching outside never closes the dialog, even when the upgrade is optional.
        setCanceledOnTouchOutside(false);

        inflateStub(R.id.m4399_id_stub_positive_container);
        // Optional upgrades get a negative "next time" button that just dismisses. Compulsory ones
        // keep only the positive button, restyled as a single full-width button.
        if (!upgradeModel.isCompel()) {
            inflateStub(R.id.m4399_id_stub_negative_container);
            inflateStub(R.id.m4399_id_stub_vertical_divider);

            TextView nextTime = (TextView) findViewById(R.id.m4399_id_tv_negative);
            nextTime.setText(R.string.m4399_ope_upd_action_next_time);
            nextTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            findViewById(R.id.m4399_id_tv_positive).setBackgroundResource(
                    R.drawable.m4399_ope_support_dialog_btn_single_bg);
        }
    }

    /**
     * Swaps the positive button and the spinner: while active the button is hidden and the spinner
     * animates; when inactive the spinner's drawable is cleared to stop it.
     */
    private void showProgress(boolean active) {
        setViewVisibleOrInvisible(R.id.m4399_id_tv_positive, !active);

        ImageView img = (ImageView) findViewById(R.id.m4399_id_iv_cpb);
        if (active) {
            ProgressBarHelper.start(img);
            setViewVisibleOrInvisible(R.id.m4399_id_iv_cpb, true);
        } else {
            setViewVisibleOrInvisible(R.id.m4399_id_iv_cpb, false);
            img.setImageDrawable(null);
        }
    }

    private void setPositiveButton(int textRes, View.OnClickListener listener) {
        TextView positive = (TextView) findViewById(R.id.m4399_id_tv_positive);
        // Re-enables the button and replaces its text and listener, so each step fully decides
        // what the single positive button does.
        positive.setEnabled(true);
        positive.setText(textRes);
        positive.setOnClickListener(listener);
    }

    private void runStep(Step step) {
        step.execute();
    }

    private interface Step {
        void execute();
    }

    /**
     * Initial step: shows the info panel, hides the progress panel and arms "upgrade now" to fetch
     * the latest upgrade info.
     */
    private class CheckStep implements Step {
        @Override
        public void execute() {
            setViewVisibleOrInvisible(R.id.m4399_ope_upd_ll_container_info, true);
            setText(R.id.m4399_ope_upd_tv_state, "");
            setViewVisibleOrInvisible(R.id.m4399_ope_upd_ll_container_progress, false);
            setTitle(ResourceUtils.formatStringById(
                    R.string.m4399_ope_upd_title, upgradeModel.apkVersionName()));
            setPositiveButton(R.string.m4399_ope_upd_now, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCheck();
                }
            });
        }

        private void requestCheck() {
            UpgradeActions.fetchUpgradeInfo(new UpgradeProgress<UpgradeInfo>() {
                @Override
                public void onStart() {
                    showProgress(true);
                    setTextRes(R.id.m4399_ope_upd_tv_state, R.string.m4399_ope_upd_check_state);
                }

                @Override
                public void onFinished(int code, String message, UpgradeInfo model) {
                    // 10501 and 610 only log the message; the spinner and state text are left as
                    // set in onStart.
                    if (code == 10501 || code == 610) {
                        Logger.logWtf(message);
                    } else if (code != 200) {
                        // Other failures relabel the button "retry". Its listener is still the one
                        // that calls requestCheck, so pressing it checks again.
                        ActivityUtils.showToast(message);
                        setTextRes(R.id.m4399_id_tv_positive, R.string.m4399_action_retry);
                        showProgress(false);
                    } else {
                        // The fetched info must be an UpgradeModel for this cast. The new model
                        // replaces the field, so all later steps use the fresh data and local file
                        // state.
                        upgradeModel = (UpgradeModel) model;
                        // A prepared local file skips downloading and waits for the user to press
                        // install (no auto-install).
                        runStep(upgradeModel.havePreparedFile() ? new InstallStep(false)
                                : new DownloadStep());
                    }
                }
            });
        }
    }

    private class DownloadStep implements Step {
        @Override
        public void execute() {
            setViewVisibleOrInvisible(R.id.m4399_ope_upd_ll_container_info, true);
            setViewVisibleOrInvisible(R.id.m4399_ope_upd_ll_container_progress, false);
            setTitle(ResourceUtils.formatStringById(
                    R.string.m4399_ope_upd_title, upgradeModel.apkVersionName()));

            TextView sizeTv = (TextView) findViewById(R.id.m4399_ope_upd_tv_state);

            sizeTv.setText(buildSizeText());

            showProgress(false);
            setPositiveButton(R.string.m4399_ope_upd_action_download, downloadClickListener);
        }

        private CharSequence buildSizeText() {
            // Sizes are shown in MiB with one decimal, for example 31457280 bytes gives "30.0M".
            String newApkSize = formatText("%.1fM", upgradeModel.apkSizeByte() / (1024f * 1024f));
            int highlightedColor = ResourceUtils.getColorById(R.color.m4399_ope_color_primary);

            // A patch upgrade highlights the patch size and shows the full APK size highlighted
            // but struck through; otherwise only the full size is shown.
            if (upgradeModel.isPatchUpgrade()) {
                String patchSize = formatText("%.1fM",
                        upgradeModel.patchSizeByte() / (1024f * 1024f));
                return Strings.formatSpans(R.string.m4399_ope_upd_fmt_patch_size,
                        new Pair<CharSequence, CharacterStyle[]>(patchSize,
                                new CharacterStyle[]{new ForegroundColorSpan(highlightedColor)}),
                        new Pair<CharSequence, CharacterStyle[]>(newApkSize,
                                new CharacterStyle[]{new ForegroundColorSpan(highlightedColor),
                                        new StrikethroughSpan()}));
            } else {
                return Strings.formatSpans(R.string.m4399_ope_upd_fmt_apk_size,
                        new Pair<CharSequence, CharacterStyle[]>(newApkSize,
                                new CharacterStyle[]{new ForegroundColorSpan(highlightedColor)}));
            }
        }
    }

    private class InstallStep implements Step {
        private final boolean autoInstall;

        /**
         * Building an InstallStep sets the static downloaded flag even before execute runs, so any
         * later focus change shows the downloaded text.
         */
        public InstallStep(boolean autoInstall) {
            this.autoInstall = autoInstall;
            sDownloaded = true;
        }

        @Override
        public void execute() {
            setTitle(ResourceUtils.formatStringById(
                    R.string.m4399_ope_upd_install_title, upgradeModel.apkVersionName()));
            setViewVisibleOrInvisible(R.id.m4399_ope_upd_ll_container_info, true);
            setViewVisibleOrInvisible(R.id.m4399_ope_upd_ll_container_progress, false);

            TextView sizeTv = (TextView) findViewById(R.id.m4399_ope_upd_tv_state);
            // Uses upgradeSize() rather than the APK or patch size directly, matching the text
            // redrawn in onWindowFocusChanged.
            String newApkSize = formatText("%.1fM", upgradeModel.upgradeSize() / (1024f * 1024f));
            int highlightedColor = ResourceUtils.getColorById(R.color.m4399_ope_color_primary);
            sizeTv.setText(Strings.formatSpans(R.string.m4399_ope_upd_fmt_apk_size_downloaded,
                    new Pair<CharSequence, CharacterStyle[]>(newApkSize,
                            new CharacterStyle[]{new ForegroundColorSpan(highlightedColor)}),
                    new Pair<CharSequence, CharacterStyle[]>(ResourceUtils.getStringById(
                            R.string.m4399_ope_upd_fmt_downloaded),
                            new CharacterStyle[]{new ForegroundColorSpan(highlightedColor)})));

            if (autoInstall) {
                // Auto-install waits one second on the main thread so the "downloaded" text is
                // visible before installing starts.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeActions.installUpgrade(upgradeModel, installProgress);
                    }
                }, 1000);
            } else {
                showProgress(false);
                setPositiveButton(R.string.m4399_ope_upd_install_now, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpgradeActions.installUpgrade(upgradeModel, installProgress);
                    }
                });
            }
        }
    }

    /**
     * Redraws speed, completed size and the progress bar every 600 ms from byte counts that the
     * download listener pushes in between.
     */
    private class DownloadProgressView {
        public static final int REFRESH_INTERVAL_MS = 600;

        private final TextView speedView;
        private final TextView sizeView;
        private final ProgressBar progressBar;
        private final float totalBytes;
        private long lastBytes;
        private long currentBytes;

        public DownloadProgressView(long initial, float total) {
            totalBytes = total;
            speedView = (TextView) findViewById(R.id.m4399_ope_upd_tv_speed);
            sizeView = (TextView) findViewById(R.id.m4399_ope_upd_tv_completed_size);
            progressBar = (ProgressBar) findViewById(R.id.m4399_ope_upd_progress);
            // lastBytes starts at the initial count, so bytes that existed before the download
            // resumed do not count toward the first speed reading.
            currentBytes = lastBytes = initial;
        }

        private void refresh() {
            speedView.setText(speedText());
            sizeView.setText(formatText("%.1fM / %.1fM", currentBytes / (1024f * 1024f),
                    totalBytes / (1024f * 1024f)));
            // Percentage is current divided by total times 100, truncated, for example 5 MiB of 20
            // MiB gives 25.
            progressBar.setProgress((int) (currentBytes / (float) totalBytes * 100));
        }

        void startRefresh() {
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();
                    // lastBytes is taken after drawing, so each speed reading covers the bytes
                    // received since the previous refresh.
                    lastBytes = currentBytes;

                    // The loop stops once the current count reaches the total; the first run is
                    // posted with no delay.
                    if (currentBytes < totalBytes) {
                        speedView.postDelayed(this, REFRESH_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        void setCurrent(long current) {
            currentBytes = current;
        }

        private String speedText() {
            // Bytes per 600 ms divided by 614.4 gives KiB per second, for example 307200 bytes in
            // one interval gives 500.0 KB/S. At 1024 KiB per second or more, the value is shown in
            // M/S instead, for example 2000 KiB gives 2.0 M/S.
            final float kb = (currentBytes - lastBytes) / (REFRESH_INTERVAL_MS * 1.024f);
            if (kb < 1024f) {
                return formatText("%.1f KB/S", kb);
            }
            // M_byte per second
            return formatText("%.1f M/S", kb / 1024f);
        }
    }

    private static class RetryCounter {
        private static final int MAX_RETRY = 5;
        private int count;

        public boolean canRetry() {
            return count <= MAX_RETRY;
        }

        public void increment() {
            ++count;
        }
    }

    @Override
    public void onBackPressed() {
        // For a compulsory upgrade, a first back press only shows a hint. A second press within
        // 2000 ms dismisses the dialog and exits the app. For example, presses at 0 and 1500 ms
        // exit, while a press at 2500 ms shows the hint again and restarts the window.
        if (upgradeModel.isCompel()) {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                dismiss();
                AppUtils.exitApp(SdkProvider.getInstance().getActivity());
            } else {
                ActivityUtils.showToastResource(R.string.m4399_ope_upd_force_hint);
                lastBackPressTime = now;
            }
        } else {
            super.onBackPressed();
        }
    }

    private long lastBackPressTime = 0;

    private String formatText(String fmt, Object... args) {
        // Uses the default locale, so decimal separators follow the device settings.
        return String.format(Locale.getDefault(), fmt, args);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ImageView progressBar = (ImageView) findViewById(R.id.m4399_id_iv_cpb);
        // The spinner animation is restarted whenever focus changes while the spinner is visible.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            ProgressBarHelper.start(progressBar);
        }

        // Once a download has finished in this process, the state text is rewritten to the
        // downloaded size, the same text InstallStep sets.
        if (sDownloaded) {
            int highlightedColor = ResourceUtils.getColorById(R.color.m4399_ope_color_primary);
            String newApkSize = formatText("%.1fM", upgradeModel.upgradeSize() / (1024f * 1024f));
            setText(R.id.m4399_ope_upd_tv_state,
                    Strings.formatSpans(R.string.m4399_ope_upd_fmt_apk_size_downloaded,
                            new Pair<CharSequence, CharacterStyle[]>(newApkSize,
                                    new CharacterStyle[]{new ForegroundColorSpan(highlightedColor)}),
                            new Pair<CharSequence, CharacterStyle[]>(ResourceUtils.getStringById(
                                    R.string.m4399_ope_upd_fmt_downloaded),
                                    new CharacterStyle[]{new ForegroundColorSpan(highlightedColor)})));
        }
    }
}
