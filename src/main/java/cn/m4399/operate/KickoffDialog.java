/*
 * Shows a confirm dialog on the current activity that counts down on its positive button. When the
 * negative button is pressed or the countdown ends, it sends the close broadcast and clears the
 * protocol-agreed flag. show creates at most one dialog at a time, guarded by the static sShowing
 * flag that the dismiss listener resets. initEvents starts a CountdownView on the positive button,
 * which reposts itself once a second on that view, and dismiss removes the pending callbacks
 * before closing.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class KickoffDialog extends ConfirmDialog {
    /**
     * Shared by all instances; it is true from show until the dismiss listener runs, and it is
     * read only inside the synchronized show.
     */
    private static boolean sShowing;
    /**
     * The message serves twice: as the negative button text and as the argument formatted into the
     * countdown label.
     */
    private final String message2;
    private final int seconds;
    private CountdownView countdown;

    public KickoffDialog(final Activity activity, String title, String message, int seconds) {
        super(activity, new AbsDialog.DialogParams()
            .setTitle(title)
            .setNegativeButton(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogHelper.sendCloseBroadcast(activity);
                    AccountActions.setProtocolAgreed(false);
                    dialog.dismiss();
                }
            }));
        this.message2 = message;
        this.seconds = seconds;
        this.setOwnerActivity(activity);
    }

    @Override
    public void dismiss() {
        // countdown is created in initEvents. Clearing the view handler's callbacks stops a
        // pending tick from dismissing again or broadcasting after the dialog is gone.
        countdown.cancelCountdown();
        super.dismiss();
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        TextView button = (TextView) this.findViewById(R.id.m4399_id_tv_positive);
        this.countdown = new CountdownView(button);
        countdown.startCountdown();
    }

    private class CountdownView {
        private final TextView textView;
        private int remaining;

        CountdownView(TextView textView) {
            this.textView = textView;
            this.remaining = seconds;
        }

        void startCountdown() {
            final int fmt = R.string.m4399_ope_init_kickoff_fmt;
            textView.setText(ResourceUtils.formatStringById(fmt, message2, remaining));
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With seconds 3, the label first shows 3, the next two ticks show 2 and 1,
                    // and the third tick reaches 0 and closes. Nothing is reposted at 0, so that
                    // branch runs once. With seconds of 0 or less, the first tick matches neither
                    // branch and the label stays as first set.
                    remaining--;
                    if (remaining > 0) {
                        textView.setText(ResourceUtils.formatStringById(fmt, message2, remaining));
                        textView.postDelayed(this, 1000);
                    } else if (remaining == 0) {
                        KickoffDialog.this.dismiss();
                        Activity activity = SdkProvider.getInstance().getActivity();
                        DialogHelper.sendCloseBroadcast(activity);
                        AccountActions.setProtocolAgreed(false);
                    }
                }
            }, 1000);
        }

        void cancelCountdown() {
            Handler handler = textView.getHandler();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    static synchronized void show(String title, String message, int seconds) {
        Activity activity = SdkProvider.getInstance().getActivity();
        if (AppChecker.isActivityAlive(activity) && !sShowing) {
            KickoffDialog dialog = new KickoffDialog(activity, title, message, seconds);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    sShowing = false;
                }
            });
            dialog.show();
            sShowing = true;
        }
    }
}
