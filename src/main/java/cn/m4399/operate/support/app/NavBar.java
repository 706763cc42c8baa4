/*
 * Wraps a page's root view and looks up the title, back, close and tools views by fixed ids on
 * every call. Each setter returns the bar so calls can be chained. A tool layout is inflated into
 * the tools slot and replaces what was there before. Its clicks are wired either as one listener
 * for the whole layout or per view id through ClickableItem.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.R;

/**
 * The navigation bar of a page: title, back and close buttons and a slot for tools. Views that a
 * layout lacks are skipped.
 */
public class NavBar {
    private final View root;

    /**
     * @param root the bar itself or any view that contains it
     */
    public NavBar(View root) {
        this.root = root;
    }

    private View find(int id) {
        // A null root, as in EmptyNavBar, makes every lookup null and every call do nothing.
        return null == root ? null : root.findViewById(id);
    }

    public NavBar setTitle(CharSequence title) {
        View v = find(R.id.m4399_nav_title);
        // A view with the title id that is not a TextView is left alone.
        if (v instanceof TextView) {
            ((TextView) v).setText(title);
        }
        return this;
    }

    public NavBar setTitle(int titleRes) {
        View v = find(R.id.m4399_nav_title);
        if (v instanceof TextView) {
            ((TextView) v).setText(titleRes);
        }
        return this;
    }

    public NavBar setOnBackClickListener(View.OnClickListener listener) {
        return bind(R.id.m4399_nav_return, listener);
    }

    /**
     * Shows the close button, which is hidden until a listener is set.
     */
    public NavBar setOnCloseClickListener(View.OnClickListener listener) {
        return bind(R.id.m4399_nav_close, listener);
    }

    private NavBar bind(int id, View.OnClickListener listener) {
        View v = find(id);
        if (null != v) {
            // Showing the view is part of binding, so even a null listener makes the button
            // visible.
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * Puts the tool layout in the tools slot; a click anywhere on it calls the listener.
     */
    public NavBar addTool(int layoutRes, View.OnClickListener listener) {
        View tool = inflateTools(layoutRes);
        if (null != tool) {
            tool.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * Puts the tools layout in the tools slot and binds each item to the view of its id.
     */
    public NavBar addTools(int layoutRes, ClickableItem... items) {
        View tools = inflateTools(layoutRes);
        if (null != tools) {
            for (ClickableItem item : items) {
                // An item whose id is not in the inflated layout is skipped.
                View v = tools.findViewById(item.viewId);
                if (null != v) {
                    v.setOnClickListener(item.listener);
                }
            }
        }
        return this;
    }

    private View inflateTools(int layoutRes) {
        View slot = find(R.id.m4399_nav_tools);
        if (!(slot instanceof ViewGroup)) {
            return null;
        }
        ViewGroup container = (ViewGroup) slot;
        // Old tools are removed first, so each addTool or addTools call replaces the previous set
        // instead of adding to it.
        container.removeAllViews();
        // Inflating with attachToRoot false applies the container's layout params and returns the
        // tool root itself, which addView then attaches.
        View tools = LayoutInflater.from(container.getContext()).inflate(layoutRes, container, false);
        container.addView(tools);
        container.setVisibility(View.VISIBLE);
        return tools;
    }

    /**
     * A bar for pages without one: every call does nothing.
     */
    public static class EmptyNavBar extends NavBar {
        public EmptyNavBar(Context context) {
            // The context is not used; passing a null root is what turns every call into a no-op.
            super(null);
        }
    }

    /**
     * Pairs a view id inside a tools layout with the listener that addTools attaches to that view.
     */
    public static class ClickableItem {
        final int viewId;
        final View.OnClickListener listener;

        public ClickableItem(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }
}
