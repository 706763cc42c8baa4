/*
 * Dialog for the click-on-points captcha. It loads an image through the presenter, lets the layout
 * collect taps and submit them, and reacts to the presenter's answers. A rejected answer shows the
 * failure state and then loads a fresh captcha after a short delay. On success, OK and the
 * returned values go to the callback and the dialog closes.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

class ClickCaptchaDialog extends BaseVerifyDialog
        implements ClickVerifyLayout.ClickVerifyListener, ClickCaptchaPresenter.ClickCaptchaView {
    private final String captchaUrl;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * dialog.
     */
    private final Handler handler = new Handler();
    private ClickVerifyLayout clickLayout;
    private boolean pendingRefresh = false;
    private ClickCaptchaPresenter presenter;
    /**
     * Clears the layout and fetches a new captcha. It is posted after a rejected submit.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            clickLayout.resetView();
            presenter.loadCaptcha(captchaUrl);
        }
    };

    public ClickCaptchaDialog(@NonNull Activity activity, String captchaUrl, Callback<RetValue> callback) {
        super(activity, new AbsDialog.DialogParams()
                .setLayout(R.layout.m4399_ope_verify_click_fragment), callback);
        this.captchaUrl = captchaUrl;
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        clickLayout = (ClickVerifyLayout) findViewById(R.id.m4399_click_captcha_layout);
        clickLayout.setListener(this);

        presenter = new ClickCaptchaPresenter(this);

        clickLayout.showLoading();
        clickLayout.resetView();
        presenter.loadCaptcha(captchaUrl);
    }

    @Override
    public void submitClicks(List<Pair<Integer, Integer>> clicks) {
        clickLayout.showLoading();
        presenter.submitClicks(clicks);
    }

    @Override
    public void onSubmitFailed(String msg) {
        // An empty message or the network error text only shows a toast and hides the loading
        // view, and keeps the current captcha. Any other message is treated as a wrong answer.
        if (TextUtils.isEmpty(msg) || msg.equals(ResourceUtils.getStringById(R.string.m4399_ope_verify_network_err_text))) {
            ActivityUtils.showToast(msg);
            clickLayout.hideLoading();
        } else {
            clickLayout.showFailed();
            // Removing the callback first keeps at most one retry pending, so two quick failures
            // load only one new captcha, 800 ms after the later one.
            handler.removeCallbacks(retryRunnable);
            handler.postDelayed(retryRunnable, 800);
        }
    }

    @Override
    public void refresh(boolean byUser) {
        clickLayout.showLoading();
        clickLayout.resetView();
        presenter.loadCaptcha(captchaUrl);
        // Every refresh sets the flag, whether or not the user started it, so the next successful
        // load always shows the countdown.
        pendingRefresh = true;
    }

    @Override
    public void onVerified(RetValue retValue) {
        clickLayout.hideLoading();
        ActivityUtils.showToastResource(R.string.m4399_ope_verify_success);
        callback.onResult(new AlResult<>(AlResult.OK, retValue));

        dismiss();
    }

    @Override
    public void onCaptchaLoaded(Bitmap bitmap, String topText) {
        clickLayout.hideLoading();
        clickLayout.showCaptcha(bitmap, topText);
        if (pendingRefresh) {
            pendingRefresh = false;
            clickLayout.showCountdown();
        }
    }

    @Override
    public void onCaptchaFailed(String msg) {
        clickLayout.hideLoading();
        clickLayout.hideCountdown();
        ActivityUtils.showToast(msg);
    }
}
