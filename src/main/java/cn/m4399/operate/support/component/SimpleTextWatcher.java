/*
 * Subclasses override only the callbacks they need, since each of the three TextWatcher callbacks
 * does nothing by default.
 */
package cn.m4399.operate.support.component;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher with empty bodies; override what is needed.
 */
public class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // empty
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // empty
    }

    @Override
    public void afterTextChanged(Editable s) {
        // empty
    }
}
