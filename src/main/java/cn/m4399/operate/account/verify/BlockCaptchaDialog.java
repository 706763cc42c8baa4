/*
 * Dialog for the slider captcha that connects the slider layout to a presenter. Loading starts in
 * initEvents. The layout reports through submitPosition and refresh, and the presenter answers
 * through the BlockCaptchaView callbacks, each of which updates the layout. On success the
 * returned values go to the callback with OK and the dialog closes.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;

class BlockCaptchaDialog extends BaseVerifyDialog
        implements BlockVerifyLayout.VerifyListener, BlockCaptchaPresenter.BlockCaptchaView {
    private final String captchaUrl;
    private BlockVerifyLayout blockLayout;
    private BlockCaptchaPresenter presenter;
    /**
     * Set only by a refresh the user asked for, and cleared on the next successful load, so the
     * countdown restarts only after user refreshes.
     */
    private boolean pendingRefresh = false;

    public BlockCaptchaDialog(@NonNull Activity activity, String url, Callback<RetValue> callback) {
        super(activity, new AbsDialog.DialogParams()
                .setLayout(R.layout.m4399_ope_verify_block_fragment), callback);
        captchaUrl = url;
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        blockLayout = (BlockVerifyLayout) findViewById(R.id.m4399_block_captcha_layout);
        blockLayout.setListener(this);

        presenter = new BlockCaptchaPresenter(this);

        blockLayout.showLoading();
        blockLayout.showLoadingState();
        // The layout and presenter are created here, so refresh and the view callbacks must not
        // run before initEvents.
        presenter.loadCaptcha(captchaUrl);
    }

    @Override
    public void refresh(boolean byUser) {
        blockLayout.showLoading();
        blockLayout.showLoadingState();
        presenter.loadCaptcha(captchaUrl);
        if (byUser) {
            pendingRefresh = true;
        }
    }

    @Override
    public void onVerified(RetValue retValue) {
        blockLayout.hideLoading();
        ActivityUtils.showToastResource(R.string.m4399_ope_verify_success);
        callback.onResult(new AlResult<>(AlResult.OK, retValue));

        dismiss();
    }

    @Override
    public void submitPosition(int trackDuration) {
        blockLayout.showLoading();
        presenter.submitPosition(trackDuration);
    }

    @Override
    public void onSubmitFailed(String msg) {
        // Only the network error text is handled on its own: it shows a toast, hides the loading
        // view and resets the slider with false. Any other message resets with true and does not
        // hide the loading view here.
        if (msg.equals(ResourceUtils.getStringById(R.string.m4399_ope_verify_network_err_text))) {
            ActivityUtils.showToast(msg);
            blockLayout.hideLoading();
            blockLayout.resetSlider(false);
        } else {
            blockLayout.resetSlider(true);
        }
    }

    @Override
    public void onCaptchaLoaded(BlockCaptchaData data) {
        blockLayout.hideLoading();
        blockLayout.setCaptchaData(data);
        if (pendingRefresh) {
            pendingRefresh = false;
            blockLayout.startCountdown();
        }
    }

    @Override
    public void onCaptchaFailed(String msg) {
        blockLayout.hideLoading();
        // A failed load also stops a countdown that an earlier user refresh started.
        blockLayout.stopCountdown();
        ActivityUtils.showToast(msg);
    }
}
