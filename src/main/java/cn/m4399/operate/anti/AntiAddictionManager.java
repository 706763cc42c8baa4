/*
 * Drives anti-addiction play-time tracking for the signed-in user. A WatchTimer tick calls
 * setLoading every few seconds; that call adds play seconds to the in-memory state and to
 * CounterStore, and posts a heartbeat through HeartbeatManager each time a heartbeat interval is
 * crossed. HeartbeatManager calls back through the AgaCallback methods here to show bubbles,
 * dialogs and prompts through AgaPopupManager, and to start or stop a countdown task. init must
 * run before any other method, because it builds the three collaborators that every other method
 * dereferences.
 */
package cn.m4399.operate.anti;

import android.text.TextUtils;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.AuthDialogModel;
import cn.m4399.operate.AuthInfo;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.DialogInfo;
import cn.m4399.operate.ManualCheckInfo;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.UserEventReporter;
import cn.m4399.operate.account.RealNameHelper;
import cn.m4399.operate.account.notice.NoticeController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AntiAddictionManager implements AgaCallback {
    private static final int TICK_SECONDS = 5;
    private static final int RETRY_DELAY_MS = 1000;

    private HeartbeatManager heartbeat;
    private AgaPopupManager popupController;
    private WatchTimer watchTimer;
    private CountdownTask countdown;
    /**
     * Mirrors the last setLoading argument. While it is true, play time does not accumulate and a
     * CountdownTask run does not advance.
     */
    private boolean paused;
    private final MainThreadScheduler scheduler = new MainThreadScheduler();
    private final Runnable watchTask = new Runnable() {
        @Override
        public void run() {
            heartbeat.sendCurrentHeartbeat();
        }
    };

    /**
     * Seconds of play counted since the watch started, sent as the heartbeat duration through
     * getStatus. It starts at 1, startWatch sets it back to 1, and it is -1 after destroy or
     * close.
     */
    private int state = 1;
    /**
     * Seconds added per setLoading call. The default TICK_SECONDS matches the 5000 ms refresh
     * period of WatchTimer.
     */
    private int intervalSeconds = TICK_SECONDS;

    @Override
    public int getStatus() {
        return this.state;
    }

    public void destroy() {
        Logger.printLong("anti destroy");

        this.watchTimer.cancel();
        this.resetPopups();
        this.onShow();
        this.state = -1;
        this.heartbeat.resetState();
    }

    public void resetPopups() {
        this.popupController.dismissAll();
        this.setBlocked(false);
    }

    public void init() {
        // Counters are kept per day key. On the first init of a new day, every stored counter is
        // wiped, including the per-uid play seconds. Today's key is then seeded with 1, so later
        // inits on the same day skip the wipe.
        String today = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA)
                .format(new Date());
        if (CounterStore.getCount(today) == 0) {
            CounterStore.clearAll();
            CounterStore.setCount(today, 1);
        }

        this.popupController = new AgaPopupManager(this);
        this.heartbeat = new HeartbeatManager(this);
        this.watchTimer = new WatchTimer(this);
    }

    /**
     * Starts only when the current user has a uid that differs from the last tracked one.
     * Otherwise a watch that is already running is left as it is.
     */
    private void startWatch(boolean isRelogin) {
        if (!this.heartbeat.checkUidChanged()) {
            return;
        }

        Logger.printLong("start watch");
        this.watchTimer.scheduleRefresh();

        // Clears runnables posted on this scheduler, such as a queued heartbeat or countdown,
        // before counting restarts from 1.
        this.scheduler.cancelAll();
        this.state = 1;
        // A relogin sends a heartbeat at once instead of waiting for the first interval to be
        // crossed.
        if (isRelogin) {
            this.scheduler.post(this.watchTask);
        }
    }

    public void setIntervalSeconds(int intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public void setBlocked(boolean blocked) {
        this.heartbeat.blocked = blocked;
    }

    /**
     * destroy runs first so that resetState sets the last uid to -1. That lets checkUidChanged in
     * startWatch accept the current user even when the uid is unchanged.
     */
    public void restart(boolean isRelogin) {
        this.destroy();
        this.startWatch(isRelogin);
    }

    public void sendHeartbeat(final UserModel user, boolean useToken, boolean isRelogin,
                              final Callback<AccountResult> callback) {
        heartbeat.requestHeartbeat(user, useToken, isRelogin, new Callback<AccountResult>() {

            @Override
            public void onResult(AlResult<AccountResult> result) {
                // Init completion is reported only for an OK code, but the caller's callback is
                // invoked in every case.
                if (RealNameHelper.isOkCode(result)) {
                    UserEventReporter.notifyInitFinished(user.isValid(), user.toUser());
                }

                callback.onResult(result);
            }
        });
    }

    @Override
    public void onShow() {
        // Also used by destroy, close and the code 203 handling to stop countdown bubbles.
        if (countdown != null) {
            countdown.cancel();
        }
    }

    public void sendHeartbeatFor(UserModel user, Callback<AccountResult> callback) {
        this.heartbeat.sendHeartbeatFor(user, callback);
    }

    @Override
    public void onHide() {
        NoticeController.getInstance().showNoticeIfNeeded();
    }

    @Override
    public void setLoading(boolean loading) {
        // The flag is stored before the early return, so a CountdownTask sees the pause even while
        // counting is blocked.
        this.paused = loading;
        if (this.paused || this.heartbeat.blocked || this.heartbeat.dialogShowing) {
            return;
        }

        // Example with a 60-second heartbeat interval: state goes 1, 6, ..., 56, 61. At 61, 61 %
        // 60 = 1, which is below 5, so one heartbeat is posted per crossed multiple of 60.
        this.state += intervalSeconds;
        // Per-uid seconds stay in preferences until a heartbeat response or a duration report
        // zeroes them.
        CounterStore.addCount(this.heartbeat.getLastUid(), intervalSeconds);

        if (this.state % this.heartbeat.intervalSeconds < intervalSeconds) {
            this.scheduler.post(watchTask);
        }
    }

    @Override
    public void onDestroy() {
        this.popupController.clearPopup();
    }

    @Override
    public void showNotice(BubbleInfo bubble, Map<String, Object> architecture) {
        Logger.logErrorIfVisible("onBubbleShow->=%s", bubble);
        // Bubbles without text are dropped.
        if (TextUtils.isEmpty(bubble.text)) {
            return;
        }
        this.popupController.showBubble(bubble, architecture);
    }

    @Override
    public void showDialog(DialogInfo dialog, Map<String, Object> architecture) {
        boolean isShow = true;
        String key;
        // First-install dialogs show once per uid. The flag is written as soon as it is read, so
        // every later call for this uid skips the dialog.
        if (dialog.firstInstall) {
            key = SdkProvider.getInstance().getUser().uid
                    + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            isShow = !PrefsStore.getBoolean(key, false);
            PrefsStore.put(key, true);
        }

        Logger.logErrorIfVisible("onDialogShow->show=%s,dialog=%s",
                isShow, dialog);
        if (isShow) {
            this.popupController.showDialog(dialog, architecture);
        }
    }

    @Override
    public void showPrompt(AuthDialogModel authDialog,
                           Map<String, Object> architecture) {
        boolean isShow = true;
        String key;
        // Same once-per-uid rule as showDialog, under its own preference key.
        if (authDialog.firstInstall) {
            key = SdkProvider.getInstance().getUser().uid
                    + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            isShow = !PrefsStore.getBoolean(key, false);
            PrefsStore.put(key, true);
        }

        Logger.logErrorIfVisible("onAntiAuthDialogShow->show=%s,dialog=%s",
                isShow, authDialog);
        if (isShow) {
            this.popupController.showAuthDialog(authDialog, architecture, null);
        }

    }

    @Override
    public void showVerify(ManualCheckInfo reviewDialog,
                           Map<String, Object> architecture) {
        boolean isShow = true;
        String key;
        // Same once-per-uid rule as showDialog, under its own preference key.
        if (reviewDialog.firstInstall) {
            key = SdkProvider.getInstance().getUser().uid
                    + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            isShow = !PrefsStore.getBoolean(key, false);
            PrefsStore.put(key, true);
        }

        Logger.logErrorIfVisible("onManualCheckDialogShow->show=%s,dialog=%s",
                isShow, reviewDialog);
        if (isShow) {
            this.popupController.showAlertDialog(reviewDialog,
                    architecture, null);
        }
    }

    @Override
    public void showAuth(AuthInfo authInfo, Map<String, Object> architecture) {
        this.popupController.showPopup(authInfo, architecture);
    }

    @Override
    public void showDialogWithResult(DialogInfo dialog, Map<String, Object> architecture,
                                     AccountResult.CountdownConfig handleResult, int countdown) {
        // Only one countdown runs at a time, so a new one cancels and replaces the old one.
        if (this.countdown != null) {
            this.countdown.cancel();
        }

        this.countdown = new CountdownTask(dialog, architecture, handleResult, countdown);
        // Each run subtracts TICK_SECONDS, which matches this 5000 ms period.
        this.scheduler.postRepeating(this.countdown, 5000L);
    }

    @Override
    public void onData(Map<String, Object> data) {
        this.heartbeat.flushPending(data);
    }

    @Override
    public void close() {
        // Stops the countdown and resets heartbeat state like destroy, but leaves the refresh
        // ticks and popups in place.
        this.onShow();
        this.state = -1;
        this.heartbeat.resetState();
    }

    /**
     * Counts remaining seconds down in TICK_SECONDS steps. It shows the configured bubble when a
     * moment is reached and a blocking dialog when time runs out.
     */
    private class CountdownTask implements Runnable {
        private final DialogInfo dialog;
        private final AccountResult.CountdownConfig callback;
        private int remainingSeconds;
        private final Map<String, Object> extras;
        private boolean cancelled;

        private CountdownTask(DialogInfo dialog, Map<String, Object> extras,
                              AccountResult.CountdownConfig callback, int remainingSeconds) {
            this.callback = callback;
            this.dialog = dialog;
            this.remainingSeconds = remainingSeconds;
            this.extras = extras;
        }


        @Override
        public void run() {
            // Paused runs do not consume time, so the countdown only advances while play is being
            // counted.
            if (this.cancelled || paused) {
                return;
            }

            this.remainingSeconds -= TICK_SECONDS;
            Logger.logErrorIfVisible("count down remain =%s", this.remainingSeconds);

            // Find the segment of nearest points from remaining time,
            // and show the bubble corresponding to it.
            int segment = this.findSegment(this.remainingSeconds, this.callback.moments);
            // Example with countdown 70 and moments [60, 30]: the runs give 65 (no match), 60
            // (bubble for 60), 55 to 35 (none), 30 (bubble for 30), 25 to 5 (none), then 0.
            if (segment > 0) {
                BubbleInfo bubble = this.callback.itemsByMoment.get(segment);
                if (bubble != null) {
                    AntiAddictionManager.this.popupController.showBubble(bubble, this.extras);
                }
                return;
            }

            // After the whole countdown has exhausted.
            if (segment == 0) {
                // Blocking stops setLoading from counting until setBlocked(false) or flushPending.
                // Setting cancelled makes any later run return at once.
                AntiAddictionManager.this.setBlocked(true);
                AntiAddictionManager.this.popupController.showDialog(this.dialog, this.extras);
                this.cancelled = true;
            }
        }

        private void cancel() {
            this.cancelled = true;
            this.remainingSeconds = 0;
            // Removes the pending post so the task does not run again after cancellation.
            AntiAddictionManager.this.scheduler.removeCallback(this);
        }

        /**
         * Returns 0 once time is used up, the moment p for which p - 5 < remainingSeconds <= p
         * holds, or -1 when no moment matches. When several match, the first in list order wins.
         */
        private int findSegment(int remainingSeconds, List<Integer> points) {
            if (remainingSeconds <= 0) {
                return 0;
            }

            int segment = -1;
            for (Integer point : points) {
                if (remainingSeconds > point - TICK_SECONDS && remainingSeconds <= point) {
                    segment = point;
                    break;
                }
            }

            return segment;
        }
    }
}
