/*
 * Dialog that shows a notice title and message in two AlignTextView labels over the current
 * activity, with a close button. It also acts as the Callback for label clicks in the message
 * view. Title and message are given at construction and read when initEvents fills the views;
 * onResult forwards each clicked label's data to LabelClickHandler.
 */
package cn.m4399.operate.account.notice;

import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Strings;
import cn.m4399.operate.support.app.AbsDialog;

public class NoticeDialog extends AbsDialog implements Callback<String> {

    private final String title;
    /**
     * Not final, because initEvents rewrites it with HTML line breaks.
     */
    private String message;

    /**
     * Attaches to whatever activity SdkProvider holds at construction time, with a medium width
     * and a translucent content theme.
     */
    public NoticeDialog(String title, String message) {
        super(SdkProvider.getInstance().getActivity(), new DialogParams()
                .setWidthRes(R.dimen.m4399_dialog_width_medium)
                .setLayout(R.layout.m4399_ope_notice_main_dialog)
                .setStyle(R.style.m4399_Operate_Theme_Dialog_Content_Translucent));
        this.title = title;
        this.message = message;
    }

    /**
     * Called for each label click in the message view registered in initEvents. The data string is
     * passed unchanged to LabelClickHandler together with this dialog.
     */
    @Override
    public void onResult(AlResult<String> code) {
        // 触发标签事件
        LabelClickHandler.handle(SdkProvider.getInstance().getActivity(), this, code.data());
    }

    @Override
    protected void initViews() {
        setClickListener(R.id.m4399_ope_id_base_dialog_iv_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        applyWindowWidth();
    }

    @Override
    protected void initEvents() {

        // 展示标题
        AlignTextView tvTitle = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_title);
        // An empty title skips updateLabel, leaving the title view as the layout defines it.
        if (Strings.areNotEmpty(new CharSequence[]{title})) {
            tvTitle.updateLabel(title, R.color.m4399_ope_color_333333, 4f, 16);
        }
        // 展示内容，先将换行符替换成HTML的换行，然后用AlignTextView解析，最后由本对话框接收超链接单击事件
        if (Strings.areNotEmpty(new CharSequence[]{this.message})) {
            // Only CRLF pairs become <br/>; a lone \n, as in "a\nb", is left as it is.
            message = message.replace("\r\n", "<br/>");
            AlignTextView atv = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_message);
            atv.updateLabel(message, R.color.m4399_ope_color_666666, 3f, 14);
            atv.setOnALabelClick(this);
        }
    }
}
