/*
 * Builds a dialog from a DialogParams value. The constructor applies the style and the cancelable
 * flag. onCreate sets the layout and the window animation, calls the subclass's initViews and then
 * initEvents, and applies the width last. The view helpers find views by id and skip ids the
 * layout does not have, so one subclass can serve layouts that have fewer views. Of the
 * DialogParams fields, this class uses only layout, style, widthRes, animation and cancelable.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Base dialog: shows {@link DialogParams#layout} in the style of the params, then lets the
 * subclass bind its views in {@link #initViews()} and {@link #initEvents()}.
 */
public abstract class AbsDialog extends Dialog {
    /**
     * style and cancelable are used in the constructor, but layout, animation and widthRes are
     * read only in onCreate. Changing those three before the dialog is first shown therefore still
     * takes effect.
     */
    protected final DialogParams params;

    public AbsDialog(@NonNull Activity context, DialogParams params) {
        // A style of 0 falls back to the base dialog theme.
        super(context, 0 != params.style ? params.style : R.style.m4399_Theme_Dialog_Base);
        this.params = params;
        // Records the activity so that getOwnerActivity returns it.
        setOwnerActivity(context);
        setCancelable(params.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(params.layout);
        Window window = getWindow();
        // An animation of 0 keeps the theme's window animations.
        if (null != window && 0 != params.animation) {
            window.setWindowAnimations(params.animation);
        }
        // initViews runs before initEvents, so listeners can be attached to views that initViews
        // has already prepared.
        initViews();
        initEvents();
        applyWindowWidth();
    }

    protected abstract void initViews();

    protected abstract void initEvents();

    /**
     * widthRes above zero is a dimension resource; -1 and -2 are MATCH_PARENT and WRAP_CONTENT;
     * zero leaves the theme's width.
     */
    protected void applyWindowWidth() {
        Window window = getWindow();
        if (null == window || 0 == params.widthRes) {
            return;
        }
        // widthRes -1 passes straight through as MATCH_PARENT. A dimension of 300dp at density 2
        // becomes 600 px.
        int width = params.widthRes > 0 ? ResourceUtils.getDimenPixelOffset(params.widthRes) : params.widthRes;
        // Changes only the width and keeps whatever height the window already has.
        window.setLayout(width, window.getAttributes().height);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Uses the layout's own title view when it has one; otherwise the title goes to the
        // standard dialog title.
        TextView tv = (TextView) findViewById(R.id.m4399_id_tv_dialog_title);
        if (null != tv) {
            tv.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void setTitle(@StringRes int titleId) {
        // Looks up the string and goes through the CharSequence overload, so both overloads reach
        // the layout's title view.
        setTitle(getContext().getString(titleId));
    }

    protected View inflateStub(int stubId) {
        View stub = findViewById(stubId);
        // A ViewStub is inflated, and the view that replaces it is returned. Any other view, or
        // null, is returned unchanged.
        return stub instanceof ViewStub ? ((ViewStub) stub).inflate() : stub;
    }

    protected void setClickListener(int viewId, View.OnClickListener listener) {
        View v = findViewById(viewId);
        if (null != v) {
            v.setOnClickListener(listener);
        }
    }

    protected void setText(int viewId, CharSequence text) {
        // A missing id is skipped, but an id that names a view that is not a TextView throws
        // ClassCastException at the cast.
        TextView tv = (TextView) findViewById(viewId);
        if (null != tv) {
            tv.setText(text);
        }
    }

    protected void setTextRes(int viewId, @StringRes int textRes) {
        TextView tv = (TextView) findViewById(viewId);
        if (null != tv) {
            tv.setText(textRes);
        }
    }

    protected void setViewVisibleOrGone(int viewId, boolean visible) {
        View v = findViewById(viewId);
        if (null != v) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * INVISIBLE keeps the view's space in the layout, so the views around it do not move, unlike
     * the GONE helper above.
     */
    protected void setViewVisibleOrInvisible(int viewId, boolean visible) {
        View v = findViewById(viewId);
        if (null != v) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * What a dialog shows: layout, style, width, title and up to two buttons.
     */
    public static class DialogParams {
        public int layout;
        public int style;
        /**
         * 0 keeps the theme's width; applyWindowWidth explains the other values.
         */
        public int widthRes;
        public int animation;
        /**
         * Dialogs can be cancelled unless this is set to false before the dialog is constructed.
         */
        public boolean cancelable = true;
        public CharSequence title;
        public int messageRes;
        public CharSequence positiveText;
        public CharSequence negativeText;
        public int positiveTextRes;
        public int negativeTextRes;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;

        public DialogParams setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public DialogParams setStyle(int style) {
            this.style = style;
            return this;
        }

        public DialogParams setWidthRes(int widthRes) {
            this.widthRes = widthRes;
            return this;
        }

        public DialogParams setAnimation(int animation) {
            this.animation = animation;
            return this;
        }

        public DialogParams setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogParams setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogParams setMessage(@StringRes int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        /**
         * Sets only the resource form of the button text. positiveText is not cleared, so both
         * forms can be set at the same time.
         */
        public DialogParams setPositiveButton(@StringRes int textRes, DialogInterface.OnClickListener listener) {
            this.positiveTextRes = textRes;
            this.positiveListener = listener;
            return this;
        }

        public DialogParams setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public DialogParams setNegativeButton(@StringRes int textRes, DialogInterface.OnClickListener listener) {
            this.negativeTextRes = textRes;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Sets only the text form; negativeTextRes keeps whatever value it already had.
         */
        public DialogParams setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }
    }
}
