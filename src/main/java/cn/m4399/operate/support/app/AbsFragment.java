/*
 * Base for SDK fragments that can run in an activity or be shown as a dialog. onCreateView first
 * calls the subclass hook checkState; on failure it shows an error toast and finishes the host
 * activity, otherwise it inflates getLayoutId into rootView and calls initViews. The view helpers
 * below (findView, setText, setClickListener and the visibility setters) look up ids in rootView,
 * so they work only after inflation, from initViews onward. Titles come from the arguments bundle
 * under TITLE_KEY, as a string resource id or as plain text, falling back to getDefaultTitle.
 */
package cn.m4399.operate.support.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Base fragment
 */
public abstract class AbsFragment extends DialogFragment {
    /**
     * Key shared by the int (string resource id) and String forms of the title argument; getTitle
     * reads both forms from it.
     */
    public static final String TITLE_KEY = "AbsFragment.KEY_FRAGMENT_TITLE";
    /**
     * Inflated content view; null until onCreateView succeeds, and it stays null when checkState
     * fails.
     */
    protected View rootView;

    /**
     * Instantiates the given subclass through FragmentFactory and attaches args; returns null when
     * the factory yields no instance, so callers must check before showing it.
     */
    public static AbsFragment create(final Class<? extends AbsFragment> fragment, Bundle args) {
        final AbsFragment dialog = FragmentFactory.newInstance(fragment);
        if (null == dialog) {
            return null;
        }
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * 改变Activty的方向，使用本方法代替
     */
    public void setScreenOrientation(int orientation) {
        FragmentActivity activity = getActivity();
        // Returns without effect when the fragment is detached or the activity is no longer alive,
        // so a late call does nothing.
        if (!AppChecker.isActivityAlive(activity)) return;

        activity.setRequestedOrientation(orientation);
    }

    /**
     * 是否处理返回键
     */
    public boolean shouldInterceptBack() {
        return false;
    }

    /**
     * 返回Fragment中用于填充内容视图的layout id。
     *
     * @return layout id
     */
    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * 返回默认的Fragment标题，如果存在AbsFragment.KEY_FRAGMENT_TITLE的Fragment参数，
     * 则使用该参数对应值作为标题。默认返回空字符串。
     *
     * @return 默认标题
     */
    protected String getDefaultTitle() {
        return "";
    }

    /**
     * 处理创建Fragment前需要检查的数据。检查不通过返回false，Fragment将不继续执行后续创建。
     *
     * @return true 成功，false 失败
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean checkState() {
        return true;
    }

    /**
     * Resolution order: a nonzero int under TITLE_KEY is loaded as a string resource, then a
     * non-empty String under the same key, then getDefaultTitle. For example, args holding the
     * String "Help" make getInt return its default 0 (Bundle returns the default on a type
     * mismatch), so "Help" is returned.
     */
    protected final String getTitle() {
        final Bundle args = getArguments();
        if (null != args) {
            int titleId = args.getInt(TITLE_KEY, 0);
            if (0 != titleId) {
                return getString(titleId);
            }

            String title = args.getString(TITLE_KEY, "");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        return getDefaultTitle();
    }

    /**
     * Delegates to the activity's own back handling, so whether a back-stack entry is popped or
     * the activity finishes is decided there.
     */
    protected void goBack() {
        if (null != getActivity()) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Binds a NavBar over rootView, so it must run after inflation; the bar's back button calls
     * goBack.
     */
    protected final void initNavBar() {
        new NavBar(rootView).setTitle(getTitle()).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * View创建并挂载完成，执行具体View的初始化工作
     */
    protected abstract void initViews();

    /**
     * 默认空实现
     */
    public void onViewReady() {
        // default is empty
    }

    /**
     * When checkState fails, the toast is shown and the activity finished before anything is
     * inflated; the super view is returned and initViews is never called, so rootView stays null.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (!checkState()) {
            Toast.makeText(getActivity(),
                    ResourceUtils.getStringById(R.string.m4399_error_broken_state),
                    Toast.LENGTH_SHORT).show();
            closeActivity();
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // Inflated without a parent because the fragment may be shown as a dialog, so no container
        // layout params are applied to the root.
        this.rootView = inflater.inflate(getLayoutId(), null, false);
        // A clickable root consumes touches so they do not fall through to views beneath this
        // fragment.
        this.rootView.setClickable(true);

        initViews();

        return rootView;
    }

    /**
     * 根据id在根视图中查找视图
     *
     * @return 找到的视图
     */
    @SuppressWarnings("unchecked")
    protected final <T extends View> T findView(final int viewId) {
        // Unchecked cast: a wrong T throws ClassCastException at the caller's assignment, not
        // here; returns null when the id is absent.
        return (T) rootView.findViewById(viewId);
    }

    /**
     * Uses INVISIBLE, which keeps the view's layout space, unlike setViewShown which uses GONE.
     */
    protected final void setViewVisibility(final int viewId, final boolean visible) {
        final View v = findView(viewId);
        if (null != v) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Requires the host to be an AbsActivity; any other FragmentActivity makes the cast throw. A
     * null activity or fragment is only logged.
     */
    protected final void showFragment(final Fragment fragment, final boolean isBackStack) {
        final AbsActivity activity = (AbsActivity) getActivity();
        if (null != activity && null != fragment) {
            activity.replaceFragment(fragment, isBackStack);
        } else {
            Logger.logWtf("WARNING: Activity or fragment is null? ");
        }
    }

    /**
     * 设置View的文字
     *
     * @param viewId  The view to set the text
     * @param message The text content
     */
    protected final void setText(final int viewId, final CharSequence message) {
        // A missing id is ignored; a non-TextView with this id throws on the cast.
        final TextView tv = (TextView) rootView.findViewById(viewId);
        if (null != tv) {
            tv.setText(message);
        }
    }

    protected final void setText(final int viewId, final int res) {
        final TextView tv = (TextView) rootView.findViewById(viewId);
        if (null != tv) {
            tv.setText(res);
        }
    }

    /**
     * Also forces clickable and focusable so the listener fires on views that are not clickable by
     * default, such as plain layouts.
     */
    protected final void setClickListener(final int viewId,
                                          final View.OnClickListener listener) {
        final View v = rootView.findViewById(viewId);
        if (null != v) {
            v.setClickable(true);
            v.setFocusable(true);
            v.setOnClickListener(listener);
        }
    }

    /**
     * 设置View的显示或者隐藏
     *
     * @param viewId  The view's id to set
     * @param visible visible if true, otherwise gone
     */
    protected final void setViewShown(final int viewId, final boolean visible) {
        final View v = findView(viewId);
        if (null != v) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finishes the whole host activity, not just this fragment; does nothing when detached.
     */
    protected final void closeActivity() {
        if (null != getActivity()) {
            getActivity().finish();
        }
    }
}
