/*
 * Slider captcha panel. It inflates its layout, ties the bar's drag to the image container's
 * offset, and on release reports that offset, scaled to the 544-wide standard, to a
 * VerifyListener. The constructor derives the container baseline, the bar's max and the starting
 * thumb position from the container width. setCaptchaData loads new images and enables the bar,
 * showLoadingState disables it while waiting, and resetSlider returns both views and then asks for
 * new images.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;

/**
 * 滑块验证码主体
 */
public class BlockVerifyLayout extends RelativeLayout implements View.OnClickListener, BlockSeekBar.SeekListener {

    /**
     * Once a second for three seconds it shows the remaining whole seconds, then replaces the text
     * with the refresh spinner.
     */
    private final CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long l) {
            String current = String.valueOf(l / 1000);
            countdownText.setText(current);
        }


        @Override
        public void onFinish() {
            countdownText.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
    };
    private final BlockSeekBar seekBar;
    private final BlockContainer blockContainer;
    private final int initialProgress;
    private final LoadingView loadingView;
    private final TextView countdownText;
    private final View loadingContainer;
    private VerifyListener listener;

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 开始倒计时，不会调用 {@link cn.m4399.operate.account.verify.BlockVerifyLayout.VerifyListener#submitPosition(int)}
     */
    public void startCountdown() {
        countdownText.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        countdownTimer.start();
    }

    /**
     * 停止倒计时，显示转圈动画，不会调用 {@link cn.m4399.operate.account.verify.BlockVerifyLayout.VerifyListener#submitPosition(int)}
     */
    public void stopCountdown() {
        countdownTimer.cancel();
        countdownText.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
    }

    /**
     * 开始转圆圈动画，隐藏点击功能
     */
    public void showLoading() {
        loadingView.startSpinning();
    }

    /**
     * 结束转圈圈动画，恢复点击功能
     */
    public void hideLoading() {
        loadingView.stopSpinning();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.m4399_seek_captcha_refresh_progress) {
            if (listener != null) listener.refresh(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }


    @Override
    public void onTouchStart() {

    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.m4399_ope_verify_block_layout, this);
        seekBar = (BlockSeekBar) view.findViewById(R.id.m4399_seek_captcha_bar);
        blockContainer = (BlockContainer) view.findViewById(R.id.m4399_seek_captcha_view);
        loadingContainer = view.findViewById(R.id.m4399_seek_captcha_loading_view);
        loadingView = (LoadingView) view.findViewById(R.id.m4399_seek_captcha_refresh_progress);
        countdownText = (TextView) view.findViewById(R.id.m4399_seek_captcha_refresh_countdown);

        loadingView.setOnClickListener(this);

        // 请求验证码描述性文字
        String activationKey = "sdk_captcha_captcha";
        // The title text arrives later through this callback, not during construction.
        VerifyTipsLoader.requestTips(activationKey, new Callback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                TextView title = (TextView) view.findViewById(R.id.m4399_seek_captcha_title);
                title.setText(result.data());
            }
        });

        // The baseline is one twelfth of the container width. With width 600 it is 50, the
        // starting thumb position is 30 and the bar's max is 550. initialProgress is in container
        // units, and setProgress turns it into bar pixels through scale.
        int offsetLimit = blockContainer.getW() / 12;
        blockContainer.setBaseline(offsetLimit);

        final int inset = 20;
        initialProgress = offsetLimit - inset;
        seekBar.setMax(blockContainer.getW() - offsetLimit);
        seekBar.setProgress(initialProgress);
        seekBar.setListener(this);
    }

    @Override
    public void onProgressChanged(int progress) {
        // The bar has already multiplied its pixels by scale. The container clamps the value and
        // subtracts the baseline.
        blockContainer.setOffset(progress);
    }

    public void showLoadingState() {
        loadingContainer.setVisibility(VISIBLE);
        blockContainer.setVisibility(INVISIBLE);
        // The thumb snaps to zero and stays untouchable until setCaptchaData runs.
        seekBar.setProgressInstant(0);
        seekBar.setTouchable(false);
    }

    @Override
    public void onTouchEnd() {
        final int originWidth = 544; // 标准尺寸
        // Scales the container offset to the 544-wide standard. With width 600 and offset 250 this
        // gives 250*544/600 = 226 after integer division.
        int x = blockContainer.getOffset() * originWidth / blockContainer.getW();
        if (listener != null) {
            listener.submitPosition(x);
        }
    }

    public void resetSlider(boolean animate) {
        if (!animate) {
            seekBar.setProgressInstant(initialProgress);
        } else {
            seekBar.animateTo(initialProgress);
        }

        // The container slides its image back to offset 0 over 300 ms, and only then asks for new
        // images, without animation.
        blockContainer.animateBack(new BlockContainer.AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                if (listener != null) listener.refresh(false);
            }
        });
    }

    public void setCaptchaData(BlockCaptchaData data) {
        loadingContainer.setVisibility(INVISIBLE);
        blockContainer.setVisibility(VISIBLE);

        int contentHeight = blockContainer.getH();
        // Both images are scaled to the container height, and only the crop bitmap gets 6 dp
        // rounded corners. setBlocks then recycles the images it held before.
        Bitmap cropBitmap = BitmapUtils.scaleToHeight(data.cropBitmap, contentHeight);
        data.cropBitmap = BitmapUtils.roundCorners(cropBitmap, ResourceUtils.dpToPx(6));
        data.fullBitmap = BitmapUtils.scaleToHeight(data.fullBitmap, contentHeight);
        blockContainer.setBlocks(data);
        // The start position is restored and touch re-enabled. setBlocks has already reset the
        // container offset to 0.
        seekBar.setProgress(initialProgress);
        seekBar.setTouchable(true);
    }

    public interface VerifyListener {
        /**
         * 拖动条结束，要提交滑块的位置
         *
         * @param x 滑块位置
         */
        void submitPosition(int x);

        /**
         * 刷新验证码图片
         *
         * @param animate 是否动画
         */
        void refresh(boolean animate);
    }
}
