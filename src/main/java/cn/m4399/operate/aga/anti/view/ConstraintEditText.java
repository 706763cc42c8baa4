/*
 * Filters typed and pasted text through an array of ConstraintRule objects before it reaches the
 * field. Keyboard input is checked by wrapping the input connection so each commitText first
 * passes isAllowed, and menu pastes run the same check on the clipboard text. A rule rejects input
 * by returning a non-empty error message, which is shown as a toast; constraintLength is only
 * stored here for rules to read.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.Sdk;

/**
 * An EditText using {@link InputConnection} to constraint the input.
 */
public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {

    private ConstraintRule[] constraints;
    private int constraintLength;

    /**
     * Goes through the three-argument constructor with the default edit text style, so the editor
     * action listener is registered on this path too.
     */
    public ConstraintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    @Nullable
    private String getCopied() {
        ClipboardManager clipboard = (ClipboardManager)
                Sdk.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read; an item without text yields null, which
        // the paste check treats as nothing to test.
        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
            return text == null ? null : text.toString();
        }
        return null;
    }

    public int getConstraintLength() {
        return constraintLength;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // A new wrapper is built for each connection, so rules must be set before this call; with
        // no rules the base connection is returned as is.
        boolean constrained = null != constraints && constraints.length > 0;
        return constrained ? new ConstraintInputConnection(connection, true) : connection;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            String copied = getCopied();
            // Returning true marks the paste as handled, so a rejected clip is dropped whole
            // rather than trimmed.
            if (!TextUtils.isEmpty(copied) && null != constraints && !isAllowed(copied))
                return true;
        }

        return super.onTextContextMenuItem(id);
    }

    public void setConstraintLength(int constraintLength) {
        this.constraintLength = constraintLength;
    }

    /**
     * Set constraint rules to this {@link EditText}.
     *
     * @param rules Rules to filter the input text.
     */
    public void setConstraints(ConstraintRule... rules) {
        this.constraints = rules;
    }

    public ConstraintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnEditorActionListener(this);
    }

    private boolean isAllowed(CharSequence source) {
        Editable text = getText();
        int cursor = getSelectionStart();

        // Rules run in array order against the text before insertion and the selection start; the
        // first accepting rule with a non-empty message stops the loop, while an empty message
        // lets the next rule run.
        for (ConstraintRule rule : constraints)
            if (rule.accepts(text, cursor, source.toString())) {
                String message = rule.getErrorMessage(text, cursor, source.toString());
                if (!TextUtils.isEmpty(message)) {
                    ActivityUtils.showToast(message);
                    return false;
                }
            }

        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the action unconsumed, so default handling still runs.
        return false;
    }

    private class ConstraintInputConnection extends InputConnectionWrapper implements InputConnection {

        ConstraintInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Short-circuits: rejected text never reaches the wrapped connection and false goes
            // back to the keyboard.
            return isAllowed(text) && super.commitText(text, newCursorPosition);
        }
    }
}
