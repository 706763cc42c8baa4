package cn.m4399.operate.aga.anti.view;

import android.text.Editable;

/**
 * A rule to constraint input content of a {@link ConstraintEditText}.
 */
public abstract class ConstraintRule {
    /**
     * Every rule applies by default; only a non-empty message from getErrorMessage rejects input.
     */
    boolean accepts(Editable current, int cursor, String incoming) {
        return true;
    }

    /**
     * Return an empty string or null to allow the input.
     */
    protected abstract String getErrorMessage(Editable current, int cursor, String incoming);
}
