/*
 * Shows the comment prompt and records in preferences how the user left it, so that later prompts
 * can be held back. The constructor puts a game-exit callback on the SDK provider and registers
 * this dialog as an observer. dismiss() undoes both and releases the manager's timer, and every
 * close path goes through it. Button clicks open the comment page, count a decline, or dismiss and
 * restart the manager's timer.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

class CommentDialog extends AbsDialog implements Callback<String>, View.OnClickListener, Observer {
    /**
     * Holds "yyyy-MM-dd,count": the last day a decline was counted and how many decline days have
     * been counted. The count is capped at entity.totalTimes, and CommentManager reads this record
     * to skip prompts.
     */
    final static String notPromptTimesKey = "key_comment_not_prompt_times";
    /**
     * Holds "yyyy-MM-dd,count" of prompts closed without commenting on that day; a record from a
     * different day restarts the count at 1.
     */
    final static String experienceAgainTimesKey = "key_comment_experience_again_times";
    private final CommentEntity entity;
    private final CommentManager manager;
    /**
     * Game-center versions at or above this one are asked for the real comment state on return;
     * older versions are taken as having commented.
     */
    private static final String minVersion = "6.7.0.0";

    CommentDialog(@NonNull Activity activity, final CommentManager manager, final CommentEntity entity) {
        super(activity, new DialogParams()
                .setWidthRes(R.dimen.m4399_dialog_width_304)
                .setLayout(R.layout.m4399_ope_comment_dialog));
        setOwnerActivity(activity);
        this.entity = entity;
        this.manager = manager;
        // CommentFragment runs this when the comment page returns. The dialog is still open at
        // that point, because the top button does not dismiss it.
        SdkProvider.getInstance().gameExitCallback = new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (AppUtils.compareVersion(AppUtils.loadGameCenterVersion(), minVersion) >= 0) {
                    manager.queryCheckState(new Callback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            boolean success = result.success();
                            if (success) {
                                checkExperienceTimes();
                                dismiss();
                            }
                            // On a non-success result the dialog stays open and only the
                            // not-commented text is shown.
                            ActivityUtils.showToast(success ? entity.commentSuccess : entity.unComment);
                        }
                    });
                } else {
                    checkExperienceTimes();
                    dismiss();
                    ActivityUtils.showToast(entity.commentSuccess);
                }
            }
        };
        SdkProvider.getInstance().addObserver(this);
    }

    /**
     * Counts one more closed prompt for today and returns true once today's limit entity.times is
     * reached, counting a decline day at the moment the limit is hit. Example with entity.times 2:
     * an empty record or one from an earlier day becomes "today,1" and returns false. Then
     * "today,1" becomes "today,2", counts a decline and returns true. A stored "today,2" is left
     * unchanged and returns true.
     */
    private boolean checkExperienceTimes() {
        String times = PrefsStore.get(experienceAgainTimesKey, "");
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        if (!TextUtils.isEmpty(times)) {
            String[] timesInfo = times.split(",");
            if (timesInfo[0].equals(date)) {
                if (Integer.parseInt(timesInfo[1]) < entity.times) {
                    int newTimes = Integer.parseInt(timesInfo[1]) + 1;
                    times = date + "," + newTimes;
                    PrefsStore.put(experienceAgainTimesKey, times);
                    if (newTimes < entity.times) {
                        return false;
                    } else {
                        recordNotPromptTimes();
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                PrefsStore.put(experienceAgainTimesKey, date + "," + 1);
            }
        } else {
            PrefsStore.put(experienceAgainTimesKey, date + "," + 1);
        }
        return false;
    }

    /**
     * Counts at most one decline per day. A record from an earlier day whose count is below
     * entity.totalTimes becomes "today,count+1", a record from today is left unchanged, and an
     * empty record starts at "today,1". Example with totalTimes 3: "earlier,2" becomes "today,3",
     * and a later "earlier,3" stays as it is.
     */
    private void recordNotPromptTimes() {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String notPromptTimes = PrefsStore.get(notPromptTimesKey, "");
        if (!TextUtils.isEmpty(notPromptTimes)) {
            String[] times = notPromptTimes.split(",");
            if (!times[0].equals(date)) {
                if (Integer.parseInt(times[1]) < entity.totalTimes) {
                    notPromptTimes = date + "," + (Integer.parseInt(times[1]) + 1);
                    PrefsStore.put(notPromptTimesKey, notPromptTimes);
                }
            }
        } else {
            notPromptTimes = date + "," + 1;
            PrefsStore.put(notPromptTimesKey, notPromptTimes);
        }
    }

    /**
     * The exit callback is cleared first, because CommentFragment skips a null callback when the
     * comment page returns. Then the manager's timer and both observers are removed before the
     * base dismiss, which fires any dismiss listener the manager bound.
     */
    @Override
    public void dismiss() {
        SdkProvider.getInstance().gameExitCallback = null;
        manager.release();
        SdkProvider.getInstance().removeObserver(this);
        super.dismiss();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {
        ImageView iv_close = (ImageView) findViewById(R.id.m4399_ope_id_iv_close);
        iv_close.setVisibility(entity.closeVisible ? View.VISIBLE : View.GONE);
        iv_close.setOnClickListener(this);
        AlignTextView atv_message = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_message);
        atv_message.updateLabel(entity.content, R.color.m4399_ope_color_333333, 3, 16);
        // Clicks on labels inside the message come back through onResult(AlResult<String>).
        atv_message.setOnALabelClick(this);
        Button top = (Button) findViewById(R.id.m4399_ope_id_btn_top);
        Button negative = (Button) findViewById(R.id.m4399_ope_id_btn_negative);
        Button positive = (Button) findViewById(R.id.m4399_ope_id_btn_positive);
        // Buttons are matched by position to the response's button entries; a button whose name is
        // empty is hidden.
        bindButton(top, entity.topButtonEntity.name);
        bindButton(negative, entity.negativeButtonEntity.name);
        bindButton(positive, entity.positiveButtonEntity.name);
        View line = findViewById(R.id.m4399_ope_id_line);
        // The divider is shown only when both the negative and the positive button are visible.
        line.setVisibility(negative.getVisibility() == View.VISIBLE && positive.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.m4399_ope_id_iv_close) {
            checkExperienceTimes();
            dismiss();
        } else if (id == R.id.m4399_ope_id_btn_top) {
            // Opens the comment page without dismissing the dialog, so the exit callback set in
            // the constructor can check the state when the page returns.
            AbsActivity.createBuilder(getOwnerActivity(), OperateActivity.class)
                    .setEntryFragment(CommentFragment.class)
                    .setTheme(R.style.m4399_Operate_Theme_Activity_Translucent)
                    .start();
        } else if (id == R.id.m4399_ope_id_btn_negative) {
            // A decline is counted here. CommentManager then skips prompts for the rest of today,
            // and for good once entity.totalTimes decline days are counted.
            recordNotPromptTimes();
            dismiss();
        } else if (id == R.id.m4399_ope_id_btn_positive) {
            // dismiss() runs first because it releases the manager's timer. If today's close limit
            // is not yet reached, the timer is started again for another cycle.
            dismiss();
            if (checkExperienceTimes()) {
                return;
            }
            manager.startTimer(entity);
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        // When the provider reports a UserModel, the prompt is closed and its callback and
        // observers are removed.
        if (arg instanceof UserModel) {
            dismiss();
        }
    }

    @Override
    public void onResult(AlResult<String> result) {
        // Passes the clicked label's data to LabelClickHandler together with the SDK's current
        // activity.
        LabelClickHandler.handle(SdkProvider.getInstance().getActivity(), this, result.data());
    }

    /**
     * Html.fromHtml lets the button name carry markup; only visible buttons get this dialog as
     * their click listener.
     */
    private void bindButton(Button button, String text) {
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(Html.fromHtml(text));
            button.setOnClickListener(this);
        }
    }
}
