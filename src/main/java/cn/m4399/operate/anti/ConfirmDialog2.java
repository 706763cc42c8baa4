/*
 * Dialog with a title and a content text whose clickable labels both report to this object, which
 * hands the clicked label's data to LabelClickHandler together with the owner activity and the
 * dialog.
 */
package cn.m4399.operate.anti;

import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Confirm dialog showing a title and a content with clickable labels.
 */
class ConfirmDialog2 extends CloseDialog implements Callback<String> {
    private final String title;
    private final String content;

    ConfirmDialog2(Activity hoster, AbsDialog.DialogParams params, String title, String content) {
        // The parent receives params already pointing at the confirm layout, where initEvents
        // finds its two views.
        super(hoster, params.setLayout(R.layout.m4399_ope_atv_confirm_dialog));
        // onResult reads this back through getOwnerActivity().
        setOwnerActivity(hoster);
        this.title = title;
        this.content = content;
    }

    @Override
    public void onResult(AlResult<String> result) {
        LabelClickHandler.handle(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void initEvents() {
        // findViewById on a dialog returns null until its content view is in place, so these
        // lookups depend on the layout set in the constructor.
        AlignTextView tvTitle = findViewById(R.id.m4399_ope_id_atv_title);
        AlignTextView tvContent = findViewById(R.id.m4399_ope_id_atv_content);

        // Layout
        tvTitle.updateLabel(title, R.color.m4399_ope_color_333333, 4.5f, 16);
        tvContent.updateLabel(content, R.color.m4399_ope_color_666666, 2f, 14);

        // Event handler
        tvTitle.setOnALabelClick(this);
        // A label click in either view arrives at onResult.
        tvContent.setOnALabelClick(this);
    }
}
