/*
 * Shows an anti-addiction tip dialog with a title, a destroy line and a tip line taken from an
 * AntiTipInfo. Clicks on links inside any of these lines go to LabelClickHandler together with the
 * owner activity. The dialog cannot be closed by touching outside it, and an optional
 * TouchListener is told of each ACTION_DOWN before normal touch handling.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import cn.m4399.operate.AntiTipInfo;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;

class AntiTipDialog extends CloseDialog implements Callback<String> {
    private final AntiTipInfo tipInfo;
    private TouchListener touchListener;

    AntiTipDialog(Activity activity, AntiTipInfo tipInfo, AbsDialog.DialogParams params) {
        super(activity, params);
        this.tipInfo = tipInfo;
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
    }

    /**
     * Labels are filled in this setup hook, so the three views must exist in the layout given by
     * params. The dialog itself acts as the label click callback.
     */
    @Override
    protected void initEvents() {
        AlignTextView title = findViewById(R.id.m4399_ope_id_atv_title);
        AlignTextView destroy = findViewById(R.id.m4399_ope_id_atv_destroy);
        AlignTextView tip = findViewById(R.id.m4399_ope_id_atv_tip);
        title.updateLabel(tipInfo.title, R.color.m4399_ope_color_333333, 4.5f, 16);
        destroy.updateLabel(tipInfo.destroyText, R.color.m4399_ope_color_ffa92d, 4f, 14);
        tip.updateLabel(tipInfo.tipText, R.color.m4399_ope_color_bbbbbb, 3f, 12);

        // listeners
        title.setOnALabelClick(this);
        destroy.setOnALabelClick(this);
        tip.setOnALabelClick(this);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only ACTION_DOWN is forwarded. The event still goes on to the default handling, and its
        // return value is kept.
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onResult(AlResult<String> out) {
        LabelClickHandler.handle(getOwnerActivity(), this, out.data());
    }

    public AntiTipDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
        return this;
    }
}
