/*
 * Click captcha panel. It shows an image in which the user taps four points, forwards those points
 * to a ClickVerifyListener, and shows a tip or failure message in a bar beneath. resetView, which
 * the constructor also runs, covers the image with a loading mask. showCaptcha reveals a new image
 * and clears earlier taps, and showFailed only restyles the bar. Tapping the refresh spinner calls
 * refresh(true), and a three-second countdown can stand in for the spinner.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;

import java.util.List;

/**
 *
 * 点击验证
 */
public class ClickVerifyLayout extends RelativeLayout implements View.OnClickListener, ClickVerifyView.ResultListener {

    /**
     * Once a second for three seconds it shows the remaining whole seconds, then brings the
     * spinner back.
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
    private final ClickVerifyView clickView;
    private final LoadingView loadingView;
    private final TextView countdownText;
    private final View loadingMask;
    private final TextView barText;
    private ClickVerifyListener listener;

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 开始倒计时，不会调用 {@link ClickVerifyLayout.ClickVerifyListener#submitClicks(List)}
     */
    public void showCountdown() {
        countdownText.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        countdownTimer.start();
    }

    /**
     * 停止倒计时，显示转圈动画，不会调用 {@link ClickVerifyLayout.ClickVerifyListener#submitClicks(List)}
     */
    public void hideCountdown() {
        countdownTimer.cancel();
        countdownText.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
    }

    /**
     * 开始转圈圈动画，隐藏点击功能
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

    public void setListener(ClickVerifyListener listener) {
        this.listener = listener;
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.m4399_ope_verify_click_layout, this);
        loadingMask = view.findViewById(R.id.m4399_click_captcha_loading_view);
        loadingView = (LoadingView) view.findViewById(R.id.m4399_seek_captcha_refresh_progress);
        clickView = (ClickVerifyView) view.findViewById(R.id.m4399_click_captcha_view);
        countdownText = (TextView) view.findViewById(R.id.m4399_seek_captcha_refresh_countdown);
        barText = (TextView) view.findViewById(R.id.m4399_click_captcha_bar);

        clickView.setListener(this);
        loadingView.setOnClickListener(this);

        // 请求验证码描述性文字
        String activationKey = "sdk_captcha_captcha";
        // The title is filled in asynchronously when the tips request answers.
        VerifyTipsLoader.requestTips(activationKey, new Callback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                TextView title = (TextView) view.findViewById(R.id.m4399_seek_captcha_title);
                title.setText(result.data());
            }
        });

        resetView();
    }

    private static final String EMPTY_TEXT = "";

    public void showCaptcha(Bitmap bitmap, String tip) {
        loadingMask.setVisibility(INVISIBLE);
        clickView.setVisibility(VISIBLE);
        barText.setText(tip);
        barText.setTextColor(getResources().getColor(R.color.m4399_ope_color_333333));
        barText.setBackgroundResource(R.drawable.m4399_ope_click_catpcha_text_bar_bg);
        // Scales to clickView's current height, so the view must already be laid out. resetView
        // hides it with INVISIBLE, which keeps that height.
        bitmap = BitmapUtils.scaleToHeight(bitmap, clickView.getHeight());
        bitmap = BitmapUtils.roundCorners(bitmap, ResourceUtils.dpToPx(5));
        clickView.setImageBitmap(bitmap);
        // Clears the numbered marks of the previous attempt so that four new taps can be
        // collected.
        clickView.reset();
    }

    public void resetView() {
        loadingMask.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps clickView's size for the scaling in showCaptcha.
        clickView.setVisibility(INVISIBLE);
        barText.setText(EMPTY_TEXT);
        barText.setBackgroundResource(R.drawable.m4399_ope_click_catpcha_text_bar_bg);
    }

    public void showFailed() {
        // Changes only the bar. The image and its marks stay until showCaptcha clears them.
        barText.setText(R.string.m4399_ope_verify_failed);
        barText.setTextColor(Color.WHITE);
        barText.setBackgroundResource(R.drawable.m4399_ope_click_catpcha_text_bar_fail_bg);
    }

    @Override
    public void onResult(List<Pair<Integer, Integer>> clicks) {
        if (listener != null) {
            listener.submitClicks(clicks);
        }
    }


    public interface ClickVerifyListener {
        /**
         * 点击完成，要提交点击点
         * @param clicks 四个点击坐标
         */
        void submitClicks(List<Pair<Integer, Integer>> clicks);

        /**
         * 刷新验证码图片
         * @param animate 是否动画
         */
        void refresh(boolean animate);
    }
}
