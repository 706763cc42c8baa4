/*
 * Confirmation dialog on top of ActionDialog with a fixed confirm layout and, unless a width is
 * given, medium width; an optional message, given as text or as a string resource resolved at
 * construction, is shown in an inflated stub as a scrollable TextView.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.R;

public class ConfirmDialog extends ActionDialog {
    private CharSequence message;

    /**
     * 创建消息dialog
     * <p> 创建完成后默认并未显示，调用show来显示dialog
     *
     * @param context The Context the Dialog is to run it
     * @param builder 显示dialog的配置
     */
    public ConfirmDialog(Activity context, DialogParams builder) {
        super(context, builder.setLayout(R.layout.m4399_ope_support_dialog_confirm_layout));
        // A widthRes of 0 means unset and is replaced with the medium dialog width.
        if (builder.widthRes == 0) {
            builder.setWidthRes(R.dimen.m4399_dialog_width_medium);
        }
    }

    public ConfirmDialog(Activity context, DialogParams builder, CharSequence message) {
        this(context, builder);
        this.message = message;
    }

    public ConfirmDialog(Activity context, DialogParams builder, @StringRes int message) {
        this(context, builder);
        this.message = context.getString(message);
    }

    @Override
    protected void initEvents() {
        // The stub is inflated only for a non-empty message, so without one the message view never
        // exists.
        if (!TextUtils.isEmpty(message)) {
            // 处理显示的消息
            final ViewStub stub = (ViewStub) findViewById(R.id.m4399_component_stub_msg_view);
            stub.inflate();
            final TextView tv = (TextView) findViewById(R.id.m4399_component_tv_message);
            // Lets text longer than the view's height scroll inside it.
            tv.setMovementMethod(new ScrollingMovementMethod());
            tv.setText(message);
        }
    }
}
