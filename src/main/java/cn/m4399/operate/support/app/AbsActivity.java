/*
 * Hosts a single entry fragment inside a FrameLayout created in code. The Builder packs the
 * fragment's class name, an optional theme and an argument bundle into the start intent. onCreate
 * reads them back, applies the theme, creates the fragment through FragmentFactory and adds it.
 * Later screens go into the same container through replaceFragment or addFragment. Fragments that
 * extend AbsFragment are told when the view is ready in onPostCreate, and they get the first
 * chance to handle the back key.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Sdk;

import java.io.Serializable;

/**
 * Host activity: shows the entry fragment named in its start intent, with the intent's extras
 * as the fragment arguments. Start it through {@link #createBuilder}.
 */
public abstract class AbsActivity extends FragmentActivity {
    /**
     * These intent keys are written by Builder and read in onCreate, so both sides must use these
     * same constants.
     */
    static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    static final String KEY_THEME = "AbsActivity.KEY_THEME";
    static final String KEY_ARGUMENTS = "AbsActivity.KEY_ARGUMENTS";

    public static Builder createBuilder(Activity context, Class<? extends AbsActivity> activity) {
        return new Builder(context, activity);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // setTheme must run before super.onCreate for the theme to reach the window. A value of 0
        // keeps the theme from the manifest.
        int theme = getIntent().getIntExtra(KEY_THEME, 0);
        if (0 != theme) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        // The fixed id lets the fragment manager find the container again when it restores
        // fragments, and lets getCurrentFragment find the top fragment.
        container.setId(R.id.m4399_fragment_container);
        setContentView(container);

        // After a restart the fragment manager restores the fragments itself.
        if (null == savedInstanceState) {
            Fragment entry = createEntryFragment();
            // A missing or unknown fragment class closes the activity instead of leaving an empty
            // screen.
            if (null == entry) {
                finish();
                return;
            }
            // The bundle that Builder.start attached becomes the fragment's arguments. An intent
            // without that bundle gives the fragment null arguments.
            entry.setArguments(getIntent().getBundleExtra(KEY_ARGUMENTS));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.m4399_fragment_container, entry)
                    .commit();
        }
    }

    private Fragment createEntryFragment() {
        String name = getIntent().getStringExtra(KEY_ENTRY_FRAGMENT);
        try {
            // A null name makes Class.forName throw, and a class that is not a Fragment makes
            // asSubclass throw ClassCastException; both end in the catch. If FragmentFactory
            // cannot build the fragment, it returns null and this method passes that null on.
            return FragmentFactory.newInstance(Class.forName(name).asSubclass(Fragment.class));
        } catch (Exception e) {
            Logger.logErrorAlways("No entry fragment %s: %s", name, e);
            return null;
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onStart has already run the pending transactions, so the fragment that onCreate added is
        // attached by now and can be found.
        Fragment current = getCurrentFragment();
        if (current instanceof AbsFragment) {
            ((AbsFragment) current).onViewReady();
        }
    }

    protected Fragment getCurrentFragment() {
        // findFragmentById returns the fragment most recently added to the container, so after
        // addFragment this is the fragment shown on top.
        return getSupportFragmentManager().findFragmentById(R.id.m4399_fragment_container);
    }

    /**
     * The current fragment may handle back first.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        // A true result means the fragment has handled back, so the activity neither pops the back
        // stack nor finishes.
        if (current instanceof AbsFragment && ((AbsFragment) current).shouldInterceptBack()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Plays the finish animations of the SDK options when they are set.
     */
    @Override
    public void finish() {
        // overridePendingTransition has to come after finish to change the closing animation. With
        // both values at 0, the system default animation stays.
        super.finish();
        Sdk.Options options = Sdk.getOptions();
        if (0 != options.finishEnterAnim || 0 != options.finishExitAnim) {
            overridePendingTransition(options.finishEnterAnim, options.finishExitAnim);
        }
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.m4399_fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Allows the swap after onSaveInstanceState instead of throwing, but the change is lost if
        // the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Puts the fragment over the current one; back removes it.
     */
    public void addFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.m4399_fragment_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Fragment arguments are collected in their own bundle, which start places under
     * KEY_ARGUMENTS, so argument keys cannot clash with the activity's own keys.
     */
    public static class Builder {
        private final Activity context;
        private final Intent intent;
        private final Bundle extras = new Bundle();

        Builder(Activity context, Class<? extends AbsActivity> activity) {
            this.context = context;
            this.intent = new Intent(context, activity);
        }

        public Builder setEntryFragment(Class<? extends Fragment> fragment) {
            // Only the class name travels in the intent. When the activity starts, Class.forName
            // must find that class and it must have a no-argument constructor.
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragment.getName());
            return this;
        }

        public Builder setTheme(int theme) {
            intent.putExtra(KEY_THEME, theme);
            return this;
        }

        public Builder setExtras(Bundle extras) {
            // Copies the entries that are present at this moment; later changes to the passed
            // bundle are not seen.
            this.extras.putAll(extras);
            return this;
        }

        public Builder putString(String key, String value) {
            extras.putString(key, value);
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            extras.putBoolean(key, value);
            return this;
        }

        public Builder putExtra(String key, Serializable value) {
            extras.putSerializable(key, value);
            return this;
        }

        public void start() {
            // Arguments are attached only here, so every put call must come before start.
            intent.putExtra(KEY_ARGUMENTS, extras);
            ActivityUtils.startActivityWithTransition(context, intent);
        }
    }
}
