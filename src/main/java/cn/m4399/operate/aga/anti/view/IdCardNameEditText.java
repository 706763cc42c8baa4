package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ResourceUtils;

public class IdCardNameEditText extends ConstraintEditText {
    private static final String CHINESE_CHAR_PATTERN = "[\u0391-\uFFE5]";

    public IdCardNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Works per UTF-16 unit, so a character outside the basic plane, whose two surrogate halves
     * both fall in the range, weighs 4.
     */
    private static int getByteLength(String content) {
        int length = 0;
        for (int i = 0; i < content.length(); i++) {
            String next = content.substring(i, i + 1);
            length += next.matches(CHINESE_CHAR_PATTERN) ? 2 : 1;
        }
        return length;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Rules are installed before the parent builds the connection, because the parent wraps it
        // only when rules are present; each call replaces them with a new array.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }

    public IdCardNameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private ConstraintRule[] createConstraints() {
        return new ConstraintRule[]{
                new ConstraintRule() {
                    // Example: constraintLength 5 gives a budget of 10; with four wide characters
                    // (8) present, one more wide character makes 10 and passes, a sixth makes 12
                    // and is rejected.
                    @Override
                    public String getErrorMessage(Editable current, int cursor, String incoming) {
                        // Characters in the wide range count as 2, others as 1.
                        return getConstraintLength() > 0 && (getByteLength(current.toString()) + getByteLength(incoming)) > getConstraintLength() * 2
                                ? ResourceUtils.formatStringById(R.string.m4399_ope_bind_id_real_name_max,
                                "" + getConstraintLength(), "" + getConstraintLength() * 2)
                                : "";
                    }
                }};
    }
}
