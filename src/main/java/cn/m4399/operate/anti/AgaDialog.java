/*
 * Builds a dialog from server-supplied data, either a DialogInfo or an AddictionModel, with a
 * title, a body, buttons whose links are clickable, an optional detail row and an optional live
 * countdown. initEvents replaces the %before_start% placeholder with a formatted remaining time.
 * When the start time is positive, initEvents also registers tasks on one shared TimeMachine that
 * rewrite the labels on every tick. When the elapsed count reaches the threshold, the timer is
 * cancelled and a heartbeat is sent; unless the result requires a new login, the guard's popups
 * are reset and the dialog closes. Link clicks in labels or buttons go through LabelClickHandler,
 * and dismissal is always deferred by 800 ms.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.DialogInfo;
import cn.m4399.operate.R;
import cn.m4399.operate.account.RealNameHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.recharge.order.post.AddictionModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.Logger;

/**
 * Implements Callback<String> so the title and content labels can report a clicked link target to
 * onResult.
 */
public class AgaDialog extends ActionDialog implements Callback<String> {

    /**
     * Attached to the detail row in initEvents; that row is shown only when detail is non-empty.
     */
    private final View.OnClickListener detailClickListener;
    private final CharSequence negativeText;
    private final CharSequence positiveText;
    private final String content;
    private final String detail;
    private final float dimAmount;

    /**
     * Seconds until the countdown threshold; zero or less disables the title countdown, the
     * content countdown and the remaining-time row.
     */
    public long totalSec;
    /**
     * Remaining seconds at which the remaining-time row switches from beforeExpireText to
     * afterExpireText and starts showing remainTimeFormat; it must be positive for that row to
     * appear at all.
     */
    public long expireSec;
    public String title;
    public String beforeExpireText;
    public String afterExpireText;
    public String remainTemplate;
    public String timeFormat;
    public String remainTimeFormat;

    /**
     * Created lazily by the first startCountdown call and shared by every countdown task;
     * cancelTimer stops it and clears it.
     */
    private TimeMachine timeMachine;
    /**
     * Holds only the most recently registered task, because each startCountdown call overwrites
     * it.
     */
    private TimeMachine.AbsoluteConditionTask timeTask;
    private TouchListener touchListener;

    AgaDialog(Activity host, DialogInfo dialogInfo,
            View.OnClickListener detailClickListener,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        // The big width is used only when the dialog has body content; a dialog with only a title
        // gets the normal width.
        super(host, new AbsDialog.DialogParams()
                .setLayout(R.layout.m4399_ope_aga_dialog)
                .setWidthRes(TextUtils.isEmpty(dialogInfo.content) ?
                        R.dimen.m4399_dialog_width_normal :
                        R.dimen.m4399_ope_dialog_width_big
                )
                .setPositiveButton(dialogInfo.button1Text(), positiveListener)
                .setNegativeButton(dialogInfo.button2Text(), negativeListener)
        );

        // Touches outside do not close the dialog; the owner activity set next is the one later
        // handed to LabelClickHandler.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(host);
        // Button texts
        negativeText = dialogInfo.button1Text();
        positiveText = dialogInfo.button2Text();
        // Title and content
        title = dialogInfo.title;
        content = dialogInfo.content;
        // More button
        detail = dialogInfo.detail != null ? dialogInfo.detail.text : "";
        // Listener of more button
        this.detailClickListener = detailClickListener;

        // All countdown settings come from the beforeStart fields of the dialog data; see totalSec
        // and expireSec for how they interact.
        totalSec = dialogInfo.beforeStart;
        expireSec = dialogInfo.beforeStartCountdown;
        timeFormat = dialogInfo.beforeStartFormat;
        remainTimeFormat = dialogInfo.beforeStartCountdownFormat;
        beforeExpireText = dialogInfo.beforeStartTitle;
        afterExpireText = dialogInfo.beforeStartCountdownTitle;
        remainTemplate = dialogInfo.beforeStartText;
        dimAmount = dialogInfo.transparency;
    }

    /**
     * Sends a heartbeat for the current user. On error the message is shown, otherwise the
     * popups are reset and this dialog is dismissed.
     */
    private void verifyAndDismiss() {
        // The current user and the two flags are passed straight to the guard; the outcome arrives
        // asynchronously in the callback below.
        SdkProvider.getInstance().getAntiAddictionGuard().sendHeartbeat(
                SdkProvider.getInstance().getUser(), true, false,
                new Callback<AccountResult>() {
                    @Override
                    public void onResult(AlResult<AccountResult> result) {
                        // A result that needs a new login only shows its message, so the dialog
                        // stays open while its timer is already cancelled.
                        if (RealNameHelper.needsRelogin(result)) {
                            ActivityUtils.showToast(result.message());
                        } else {
                            SdkProvider.getInstance().getAntiAddictionGuard().resetPopups();
                            // finishLogin runs only for an OK code; other results that need no new
                            // login still reset the popups and close the dialog.
                            if (RealNameHelper.isOkCode(result)) {
                                RealNameHelper.finishLogin();
                            }
                            dismiss();
                        }
                    }
                }
        );
    }

    /**
     * Does nothing unless both the machine and a task exist, so repeated calls are harmless.
     * Stopping the machine halts every task registered on it, and clearing both fields lets a
     * later startCountdown build a new machine.
     */
    private void cancelTimer() {
        if (timeMachine == null || timeTask == null) {
            return;
        }
        timeMachine.stop();
        timeMachine.removeTickListener(timeTask);
        timeMachine = null;
        timeTask = null;
    }

    @Override
    public void dismiss() {
        // new Handler() binds to the calling thread's looper, so dismiss must be called on a
        // thread that has one; the timer is cancelled and the real dismissal happens 800 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelTimer();
                AgaDialog.super.dismiss();
            }
        }, 800);

    }

    @Override
    protected void initViews() {
        super.initViews();

        // Make links in the button texts clickable
        if (!TextUtils.isEmpty(negativeText)) {
            makeLinksClickable((TextView) findViewById(R.id.m4399_id_tv_negative));
        }
        if (!TextUtils.isEmpty(positiveText)) {
            makeLinksClickable((TextView) findViewById(R.id.m4399_id_tv_positive));
        }
    }

    @Override
    protected void initEvents() {
        MaxHeightScrollView scrollView = (MaxHeightScrollView) findViewById(R.id.m4399_ope_id_mhs);
        // Update max scroll height by whether has buttons.
        scrollView.setMaxHeight(TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText) ? R.dimen.m4399_ope_aga_dialog_height : R.dimen.m4399_ope_aga_auth_dialog_height);

        AlignTextView atvTitle = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_title);
        // The title is rendered once with %before_start% replaced by totalSec formatted through
        // timeFormat; a null or empty title, or one without the placeholder, is shown as is.
        atvTitle.updateLabel(
                TextUtils.isEmpty(title) || !title.contains("%before_start%") ? title :
                        title.replaceAll("%before_start%", formatRemainTime(totalSec, timeFormat)),
                R.color.m4399_ope_color_666666,
                4,
                15
        );

        // A live title countdown starts only for a positive totalSec and a title containing the
        // placeholder.
        if (totalSec > 0 && !TextUtils.isEmpty(title)) {
            if (title.contains("%before_start%")) {
                startCountdown(null, atvTitle, totalSec, title, "%before_start%");
            }
        }

        AlignTextView atvContent = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_content);
        // The content follows the same substitution rule as the title, with its own colour and
        // size arguments.
        atvContent.updateLabel(
                TextUtils.isEmpty(content) || !content.contains("%before_start%") ? content :
                        content.replaceAll("%before_start%", formatRemainTime(totalSec, timeFormat)),
                R.color.m4399_ope_color_888888,
                3,
                12
        );

        if (totalSec > 0 && !TextUtils.isEmpty(content)) {
            if (content.contains("%before_start%")) {
                startCountdown(null, atvContent, totalSec, content, "%before_start%");
            }
        }

        // Link clicks inside either label come back to onResult.
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);

        // The remaining-time row is built only when both totalSec and expireSec are positive.
        if (totalSec > 0 && expireSec > 0) {
            String expireTitle;
            TextView tvRemainingTitle = (TextView) findViewById(R.id.m4399_ope_id_tv_remaining_title);
            TextView tvRemainingTime = (TextView) findViewById(R.id.m4399_ope_id_tv_remaining_time);

            // Example: totalSec 600 and expireSec 60 give withinExpire true, so beforeExpireText
            // is shown and the title view is handed to the countdown to switch later. With
            // totalSec 30, afterExpireText shows at once and the countdown only refreshes the
            // template.
            boolean withinExpire = totalSec >= expireSec;
            expireTitle = withinExpire ? beforeExpireText : afterExpireText;

            tvRemainingTitle.setVisibility(TextUtils.isEmpty(expireTitle) ? View.GONE : View.VISIBLE);
            tvRemainingTitle.setText(Html.fromHtml(expireTitle));

            // The time text is remainTemplate, first rendered with timeFormat; without a template
            // no countdown is started for this row.
            boolean hasRemainingTime = !TextUtils.isEmpty(remainTemplate);
            tvRemainingTime.setVisibility(hasRemainingTime ? View.VISIBLE : View.GONE);
            if (hasRemainingTime) {
                tvRemainingTime.setText(
                        Html.fromHtml(
                                remainTemplate.contains("%before_start%") ?
                                        remainTemplate.replaceAll("%before_start%", formatRemainTime(totalSec, timeFormat)) :
                                        remainTemplate
                        )
                );
                startCountdown(withinExpire ? tvRemainingTitle : null, tvRemainingTime, totalSec, remainTemplate, "%before_start%");
            }

            // The whole container is hidden when neither child is visible.
            boolean withRemainingTime = tvRemainingTitle.getVisibility() == View.VISIBLE || tvRemainingTime.getVisibility() == View.VISIBLE;
            findViewById(R.id.m4399_ope_id_ll_remaining).setVisibility(withRemainingTime ? View.VISIBLE : View.GONE);
        }

        TextView tvDetail = (TextView) findViewById(R.id.m4399_ope_id_tv_detail);
        if (!TextUtils.isEmpty(detail)) {
            tvDetail.setText(detail);
            View detailLayout = findViewById(R.id.m4399_ope_id_ll_detail);
            detailLayout.setVisibility(View.VISIBLE);
            detailLayout.setOnClickListener(detailClickListener);
        }

        // The window dim comes from the data's transparency value.
        setDimAmount(dimAmount);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only ACTION_DOWN reaches the touch listener; the event always continues to the default
        // handling afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN && null != touchListener) {
            touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns this so it can be chained right after construction.
     */
    public AgaDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
        return this;
    }

    @Override
    public void onResult(AlResult<String> result) {
        // result.data() carries the link target clicked in a label, which is handled with the
        // owner activity and this dialog.
        LabelClickHandler.handle(getOwnerActivity(), this, result.data());
    }

    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = amount;
        // The dim change takes effect only when the attributes are written back through
        // setAttributes.
        window.setAttributes(lp);
    }

    private void makeLinksClickable(TextView view) {
        CharSequence text = view.getText();
        SpannableStringBuilder spannableText = new SpannableStringBuilder(text);

        URLSpan[] spans = spannableText.getSpans(0, text.length(), URLSpan.class);
        // Texts without URL spans are left untouched, including the button's own click listener.
        if (spans.length > 0) {
            for (URLSpan span : spans) {
                replaceUrlSpan(spannableText, span);
            }
            view.setText(spannableText);
            // A transparent highlight hides the colour that LinkMovementMethod would otherwise
            // paint on tap.
            view.setHighlightColor(ResourceUtils.getColorById(android.R.color.transparent));
            view.setMovementMethod(LinkMovementMethod.getInstance());
            // Clearing the click listener stops the button action from firing on a tap; the tap
            // reaches the link span through LinkMovementMethod instead.
            view.setOnClickListener(null);
        }
    }

    private void replaceUrlSpan(SpannableStringBuilder spannable, final URLSpan span) {
        // The replacement span keeps the original span's flags.
        int spanFlags = spannable.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LabelClickHandler.handle(getOwnerActivity(), AgaDialog.this, span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        // The new span covers the whole text rather than only the link's range, so a tap anywhere
        // on the label opens the link; updateDrawState turns off underlining.
        spannable.setSpan(clickable, 0, spannable.length(), spanFlags);
        spannable.removeSpan(span);
    }

    /**
     * Constructor for AddictionModel data: the width is always normal, the positive button only
     * cancels the dialog, only the negative button uses the caller's listener, and both button
     * texts are parsed as HTML.
     */
    public AgaDialog(Activity host, AddictionModel data, String content, View.OnClickListener detailClickListener, DialogInterface.OnClickListener onClickListener) {
        super(host, new AbsDialog.DialogParams()
                .setLayout(R.layout.m4399_ope_aga_dialog)
                .setWidthRes(R.dimen.m4399_dialog_width_normal)
                .setPositiveButton(Html.fromHtml(data.button1Content), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton(Html.fromHtml(data.button2Content), onClickListener)
        );

        setCanceledOnTouchOutside(false);
        setOwnerActivity(host);
        // Button texts
        negativeText = Html.fromHtml(data.button1Content);
        positiveText = Html.fromHtml(data.button2Content);
        // Title and content
        title = content;
        this.content = data.tips;
        // More button
        detail = TextUtils.isEmpty(data.detailUrl) ? "" : ResourceUtils.getStringById(R.string.m4399_ope_remain_time_check_detail);
        // Listener of more button
        this.detailClickListener = detailClickListener;

        totalSec = data.beforeStart;
        expireSec = data.beforeStartCountdown;
        timeFormat = data.beforeStartFormat;
        remainTimeFormat = data.beforeStartCountdownFormat;
        beforeExpireText = data.beforeStartTitle;
        afterExpireText = data.beforeStartCountdownTitle;
        remainTemplate = data.beforeStartText;
        dimAmount = data.transparency;
    }

    /**
     * Splits the seconds into whole days, plus the hours, minutes and seconds left within each
     * larger unit, then fills only the placeholders present. Example: 90061 gives 1 day, 1 hour, 1
     * min and 1 sec. Units missing from the format are dropped rather than carried over: 3700 with
     * %min%:%sec% gives 1:40.
     */
    private String formatRemainTime(long remainSec, String formatter) {
        long day = remainSec / (60 * 60 * 24);
        long hour = remainSec % (60 * 60 * 24) / 3600;
        long min = remainSec % (60 * 60) / 60;
        long sec = remainSec % 60;
        // An empty format yields an empty string, and a format with no placeholder is returned
        // unchanged.
        if (TextUtils.isEmpty(formatter)) {
            return "";
        }
        if (!(formatter.contains("%day%")
                || formatter.contains("%hour%")
                || formatter.contains("%min%")
                || formatter.contains("%sec%")
        )) {
            return formatter;
        }
        String formatted = "";
        if (formatter.contains("%day%")) {
            formatted = formatter.replace("%day%", day + "");
        }
        if (formatter.contains("%hour%")) {
            // The first replacement starts from the format itself; each later one builds on the
            // previous result.
            formatted = formatted.isEmpty() ?
                    formatter.replace("%hour%", hour + "") :
                    formatted.replace("%hour%", hour + "");
        }
        if (formatter.contains("%min%")) {
            formatted = formatted.isEmpty() ?
                    formatter.replace("%min%", min + "") :
                    formatted.replace("%min%", min + "");
        }
        if (formatter.contains("%sec%")) {
            formatted = formatted.isEmpty() ?
                    formatter.replace("%sec%", sec + "") :
                    formatted.replace("%sec%", sec + "");
        }
        return formatted;
    }

    /**
     * Every call adds a task to the one shared TimeMachine. titleView is non-null only for the
     * remaining-time row when it started above expireSec, and only then does the title switch
     * happen.
     */
    private void startCountdown(final TextView titleView, final View contentView, long sec, final String content, final String target) {
        if (timeMachine == null) {
            timeMachine = new TimeMachine(1L);
        }
        timeTask = new TimeMachine.AbsoluteConditionTask(sec) {
            @Override
            public void onTick(boolean byManual, long tickingCount, long nanoSec, long offsetMillis) {
                Logger.logDebug("====== AbsoluteConditionTask %s: Do task when threshold(%s sec) reached, now sleepSec: %s sec", hashCode(), threshold, nanoSec);
                // Reaching the threshold cancels the timer and sends the heartbeat; the label
                // below is still updated once more with the value clamped to 0.
                if (nanoSec >= threshold) {
                    cancelTimer();
                    verifyAndDismiss();
                }
                // remaining can go negative once the threshold has passed, so every display clamps
                // it to 0.
                long remaining = threshold - nanoSec;
                // The title and content labels are AlignTextViews that re-render their template
                // with timeFormat; the remaining-time row is a plain TextView.
                if (contentView instanceof AlignTextView) {
                    AlignTextView alignTextView = (AlignTextView) contentView;
                    if (content.contains(target)) {
                        alignTextView.updateLabelAndInvalidate(content.replaceAll(target, formatRemainTime(remaining < 0 ? 0 : remaining, timeFormat)), R.color.m4399_ope_color_666666, 4, 14);
                    }
                } else if (contentView instanceof TextView) {
                    TextView textView = (TextView) contentView;
                    if (titleView != null) {
                        // Example with expireSec 60: the title switches exactly when remaining is
                        // 59, and from then on the time text uses remainTimeFormat; before that it
                        // keeps the text set in initEvents.
                        if (remaining == expireSec - 1) {
                            titleView.setText(afterExpireText);
                        }
                        if (remaining < expireSec) {
                            textView.setText(Html.fromHtml(formatRemainTime(remaining < 0 ? 0 : remaining, remainTimeFormat)));
                        }
                    } else {
                        if (content.contains(target)) {
                            textView.setText(Html.fromHtml(content.replaceAll(target, formatRemainTime(remaining < 0 ? 0 : remaining, timeFormat))));
                        }
                    }
                }
            }
        };
        timeMachine.addTickListener(timeTask);
        timeMachine.start();
    }
}
