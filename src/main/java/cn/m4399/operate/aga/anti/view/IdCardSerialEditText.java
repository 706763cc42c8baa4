/*
 * Card number field whose one rule caps the plain character count at constraintLength, with zero
 * or less meaning no cap.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ResourceUtils;

public class IdCardSerialEditText extends ConstraintEditText {

    public IdCardSerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdCardSerialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this three-argument constructor sets the input type; the two-argument one, which
        // layouts use, goes to ConstraintEditText's and does not reach it.
        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private ConstraintRule[] createConstraints() {
        return new ConstraintRule[]{new ConstraintRule() {
            @Override
            public String getErrorMessage(Editable current, int cursor, String incoming) {
                // Incoming text is rejected whole, not cut to fit: with a limit of 18 and 17
                // characters present, committing "12" gives 19 and shows the limit message.
                return getConstraintLength() > 0 && (current.length() + incoming.length() > getConstraintLength())
                        ? ResourceUtils.formatStringById(R.string.m4399_ope_bind_id_card_max, "" + getConstraintLength())
                        : "";
            }
        }};
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Set first so the parent finds rules and wraps the connection; each call builds a fresh
        // rule.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }
}
