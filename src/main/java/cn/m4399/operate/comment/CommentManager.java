/*
 * Decides when the comment prompt appears and owns the timer that shows it. requestComment shows
 * the prompt on demand behind a progress dialog. checkCommentState is the automatic path: after a
 * non-success state check it drops prompts declined today, declined too many days, or closed too
 * often today, and otherwise starts a timer. When the timer's task reaches its threshold, the
 * state is checked again and a CommentDialog opens. release() tears down the shared timer and
 * observer, and a user-model update triggers it.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CommentManager implements Observer {
    private final static String COMMENT_CHECK_URL = "https://m.service.example/openapiv2/comment-check.html";
    private final static String COMMENT_URL = "https://m.service.example/openapiv2/comment.html";
    /**
     * Holds the dialog opened through requestComment; the timer path does not store its dialog
     * here.
     */
    CommentDialog dialog;
    /**
     * Holds the entity of the running timer; CycleTask clears it when it fires.
     */
    CommentEntity entity;
    private TimeMachine timeMachine;
    private TimeMachine.AbsoluteConditionTask cycleTask;

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            release();
        }
    }

    /**
     * True when a decline was counted today, or when the counted decline days have reached
     * entity.totalTimes. Example with totalTimes 2: "today,1" skips, "earlier,2" skips, and
     * "earlier,1" lets the prompt through.
     */
    private boolean shouldSkipNotPrompt(CommentEntity entity) {
        boolean should = false;
        String notPromptTimes = PrefsStore.get(CommentDialog.notPromptTimesKey, "");
        if (!TextUtils.isEmpty(notPromptTimes)) {
            String[] timesInfo = notPromptTimes.split(",");
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            // 按天判断，只要有点击一次不再提醒，当天就不再显示弹窗
            if (timesInfo[0].equals(date)) {
                return true;
            }
            should = Integer.parseInt(timesInfo[1]) >= entity.totalTimes;
        }
        return should;
    }

    /**
     * The timer is stopped and dropped only when both it and its task exist; the observer is
     * removed either way.
     */
    void release() {
        SdkProvider.getInstance().removeObserver(this);
        if (timeMachine != null && cycleTask != null) {
            timeMachine.stop();
            timeMachine.removeTickListener(cycleTask);
            timeMachine = null;
            cycleTask = null;
        }
    }

    /**
     * The progress dialog stays open through the check and the fetch; ShowCommentCallback or its
     * fetch callback closes it.
     */
    public void requestComment(Activity activity) {
        ProgressDialog dialog = ProgressDialog.show(activity, R.string.m4399_ope_loading);
        queryCheckState(new ShowCommentCallback(this, dialog, activity));
    }

    public void checkCommentState() {
        queryCheckState(new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (!result.success()) {
                    // This automatic path requests type "2", while requestComment uses "1".
                    fetchComment("2", new Callback<CommentEntity>() {
                        @Override
                        public void onResult(AlResult<CommentEntity> result) {
                            // The user may have logged out while the request ran, so the result is
                            // dropped in that case.
                            if (!SdkProvider.getInstance().getUser().isValid()) {
                                return;
                            }
                            if (result.success()) {
                                CommentEntity entity = result.data();
                                // 跳过根据当前天数的提醒
                                if (shouldSkipNotPrompt(entity)) {
                                    return;
                                }
                                if (isExperienceLimitReached(entity)) return;
                                // While a manually opened dialog is showing, the timer starts from
                                // its dismiss listener instead of now.
                                if (dialog != null) {
                                    bindDismissListener();
                                } else {
                                    startTimer(entity);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the close record written by CommentDialog. It is true only when the record is from
     * today and its count is at least entity.times; a null entity or an earlier day gives false.
     */
    private boolean isExperienceLimitReached(CommentEntity entity) {
        if (entity == null) return false;
        String times = PrefsStore.get(CommentDialog.experienceAgainTimesKey, "");
        if (!TextUtils.isEmpty(times)) {
            String[] timesInfo = times.split(",");
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (timesInfo[0].equals(date)) {
                return Integer.parseInt(timesInfo[1]) >= entity.times;
            }
        }
        return false;
    }

    void startTimer(CommentEntity entity) {
        // release() removes the observer, so it is added after, to observe user changes while the
        // timer runs.
        release();
        SdkProvider.getInstance().addObserver(this);
        this.entity = entity;
        // Each call builds a new TimeMachine and CycleTask, because release() above has stopped
        // and dropped the previous pair.
        timeMachine = new TimeMachine(1);
        cycleTask = new CycleTask(this, entity.cycle, entity);
        timeMachine.addTickListener(cycleTask);
        timeMachine.start();
    }

    /**
     * Needs the dialog field to be set, because it is dereferenced at once.
     */
    final void bindDismissListener() {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reads this manager's entity field at dismissal time, not the entity the dialog
                // was built with.
                if (isExperienceLimitReached(entity))
                    return;
                if (entity != null) {
                    // The state is checked again before restarting the timer, since the user may
                    // have commented from the dialog.
                    queryCheckState(new Callback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            if (!result.success()) {
                                startTimer(entity);
                            }
                        }
                    });
                }
                CommentManager.this.dialog = null;
            }
        });
    }

    /**
     * Posts the device info and the user state to the check endpoint. The reply's code, "result"
     * flag and message become the callback's result, and a failed request gives AlResult.BAD.
     */
    void queryCheckState(final Callback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", SdkProvider.getInstance().getUser().state);
        HttpClient.create().url(COMMENT_CHECK_URL).params(params).request(new Callback<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> result) {
                if (result.success()) {
                    JSONObject json = result.data().json();
                    int code = json.optInt("code");
                    boolean isCommented = json.optBoolean("result");
                    String message = json.optString("message");
                    callback.onResult(new AlResult<>(code, isCommented, message));
                } else {
                    callback.onResult(AlResult.BAD);
                }
            }
        });
    }

    /**
     * HttpClient parses the response into a CommentEntity, and the result is passed on unchanged.
     */
    final void fetchComment(String type, final Callback<CommentEntity> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceInfoJson());
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("type", type);
        HttpClient.create().url(COMMENT_URL).params(params).request(CommentEntity.class, new Callback<CommentEntity>() {
            @Override
            public void onResult(AlResult<CommentEntity> result) {
                callback.onResult(result);
            }
        });
    }

    /**
     * Keeps its own entity, so the dialog still gets it after owner.entity is cleared.
     */
    class CycleTask extends TimeMachine.AbsoluteConditionTask {
        final CommentManager owner;
        final CommentEntity entity;

        CycleTask(CommentManager manager, long cycle, CommentEntity entity) {
            super(cycle);
            owner = manager;
            this.entity = entity;
        }

        @Override
        public void onTick(boolean isFinished, long interval, long ticking, long total) {
            // A logged-out user stops the timer, but the threshold check below still runs on this
            // tick.
            if (!SdkProvider.getInstance().getUser().isValid()) {
                owner.release();
            }
            // threshold comes from the base task, which was built with the cycle. Releasing first
            // stops the timer, so the state check and the dialog follow only once.
            if (ticking >= threshold) {
                owner.release();
                owner.queryCheckState(new ShowDialogCallback(this));
                owner.entity = null;
            }
        }

        class ShowDialogCallback implements Callback<Void> {
            final CycleTask task;

            ShowDialogCallback(CycleTask task) {this.task = task;}

            @Override
            public void onResult(AlResult<Void> result) {
                // Only a non-success check opens the dialog, on the SDK's current activity. This
                // dialog is not stored in owner.dialog, so no dismiss listener is bound to it.
                if (!result.success()) {
                    new CommentDialog(SdkProvider.getInstance().getActivity(), task.owner, task.entity).show();
                }
            }
        }
    }

    class ShowCommentCallback implements Callback<Void> {
        final CommentManager owner;
        final ProgressDialog dialog;
        final Activity activity;

        ShowCommentCallback(CommentManager manager, ProgressDialog progressDialog, Activity activity) {
            this.owner = manager;
            this.dialog = progressDialog;
            this.activity = activity;
        }

        @Override
        public void onResult(AlResult<Void> result) {
            // A non-success result fetches the prompt with type "1" while the progress dialog
            // stays up; success closes the progress dialog and shows the server's message.
            if (!result.success()) {
                owner.fetchComment("1", new FetchedCommentCallback(this));
            } else {
                dialog.dismiss();
                ActivityUtils.showToast(result.message());
            }
        }

        class FetchedCommentCallback implements Callback<CommentEntity> {
            final ShowCommentCallback outer;

            FetchedCommentCallback(ShowCommentCallback callback) {this.outer = callback;}

            @Override
            public void onResult(AlResult<CommentEntity> result) {
                // Closed first, so the progress dialog goes away on every path below.
                outer.dialog.dismiss();
                if (!SdkProvider.getInstance().getUser().isValid()) {
                    return;
                }
                if (result.success()) {
                    // Any running timer is stopped before the manual dialog opens; the dismiss
                    // listener later decides whether to start it again.
                    outer.owner.release();
                    outer.owner.dialog = new CommentDialog(outer.activity, outer.owner, result.data());
                    outer.owner.dialog.show();
                    outer.owner.bindDismissListener();
                } else {
                    ActivityUtils.showToast(result.message());
                }
            }
        }
    }
}
