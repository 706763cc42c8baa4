/*
 * Progress dialog with a message, using a fixed progress layout, wrap-content width and the base
 * dialog style; the message from either constructor is applied in initViews and the spinner is
 * started in initEvents through ProgressBarHelper. show constructs and shows in one step, and
 * setMessage changes the text afterwards.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.component.progress.ProgressBarHelper;

/**
 * A progress dialog box with activity indicator and some tips.
 */
public class ProgressDialog extends AbsDialog {
    private final CharSequence message;

    public ProgressDialog(Activity context, @StringRes int message) {
        // WRAP_CONTENT goes through setWidthRes, so the width value is a layout constant rather
        // than a dimension resource.
        super(context, new DialogParams()
                .setLayout(R.layout.m4399_ope_support_dialog_progress_layout)
                .setWidthRes(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setStyle(R.style.m4399_Theme_Dialog_Base)
        );
        // The string is resolved at construction, before the dialog is shown.
        this.message = ResourceUtils.getStringById(message);
    }

    public static ProgressDialog show(Activity activity, @StringRes int message) {
        ProgressDialog dialog = new ProgressDialog(activity, message);
        dialog.show();
        return dialog;
    }

    public void setMessage(@StringRes int message) {
        // Writes to the displayed view, so the views must already exist; the stored message is not
        // changed.
        setTextRes(R.id.m4399_id_tv_progress_message, message);
    }

    @Override
    protected void initViews() {
        // An empty message leaves the text defined in the layout.
        if (!TextUtils.isEmpty(message)) {
            setText(R.id.m4399_id_tv_progress_message, message);
        }
    }

    @Override
    protected void initEvents() {
        ProgressBarHelper.start((ImageView) findViewById(R.id.m4399_id_iv_cpb),
                ResourceUtils.getColorById(R.color.m4399_color_progress), 0);
    }

    public ProgressDialog(Activity context, CharSequence message) {
        super(context, new DialogParams()
                .setLayout(R.layout.m4399_ope_support_dialog_progress_layout)
                .setWidthRes(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setStyle(R.style.m4399_Theme_Dialog_Base)
        );
        // Stored as given; initViews applies it only when it is non-empty.
        this.message = message;
    }
}
