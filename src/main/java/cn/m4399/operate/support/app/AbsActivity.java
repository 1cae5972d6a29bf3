package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Instances;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

import java.util.List;

/**
 * Base class for activities hosting an entry fragment. Use the builder to start
 * the activity instead of {@code startActivity(android.content.Intent)}
 * directly.
 *
 * The project uses <b>Android Support Library v4</b>.
 */
public abstract class AbsActivity extends FragmentActivity {

    private String entryFragment;
    private int layoutId;
    private int themeId;
    private Bundle passthroughArgs;

    public static ActivityBuilder newBuilder(Activity activity, Class<? extends AbsActivity> clzz) {
        return new ActivityBuilder(activity, clzz);
    }

    /**
     * Reads the launch extras into fields. Returns false when the support context is missing, the
     * intent is null or no entry fragment name was given. Layout and theme fall back to defaults
     * when their extras are absent.
     */
    private boolean parseIntent() {
        // Without the support context the entry fragment can't be created.
        if (Support.getContext() == null) {
            return false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            layoutId = intent.getIntExtra(KEY_ACTIVITY_LAYOUT, ResUtils.getLayoutId("m4399_ope_support_activity"));
            // With no theme extra, zero is used, which makes onCreate skip setTheme.
            themeId = intent.getIntExtra(KEY_ACTIVITY_THEME, 0);
            entryFragment = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
            passthroughArgs = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);

            return !TextUtils.isEmpty(entryFragment);
        }

        return false;
    }

    /**
     * Override to create custom fragment.
     *
     * @param clazz Fragment class name
     * @return Fragment
     */
    protected Fragment createFragment(String clazz) {
        // onCreate treats a null result as failure and finishes the activity.
        return Instances.newInstanceByName(clazz, Fragment.class);
    }

    /**
     * Call this method when want to finish the activity abnormally.
     */
    protected void finishWithError() {
        if (Support.getContext() != null) {
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_error_broken_state"));
        }
        super.finish();
    }

    /**
     * Replaces whatever sits in the fragment container. With backStack true, the entry is named
     * after the fragment class, so back returns to the previous fragment. Committing with state
     * loss means the change can be dropped if the activity state was already saved.
     */
    public final void addFragment(Fragment fragment, boolean backStack) {
        Support.Options options = Support.getOptions();
        // Support.getOptions() must be non-null here. finish() checks for null, but this method
        // does not.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(options.launchAnim, options.exitAnim, options.toastX, options.toastY);
        if (backStack) {
            // Store fragment state (stack)
            transaction.addToBackStack(fragment.getClass().getName());
        }
        // Allow committing after Activity#onSaveInstanceState()
        transaction.replace(ResUtils.getIdRes("m4399_ope_fragment_container"), fragment).commitAllowingStateLoss();
    }

    @Override
    public void finish() {
        // The exit transition is applied after super.finish(), and only when options exist.
        super.finish();

        Support.Options opt = Support.getOptions();
        if (opt != null) {
            overridePendingTransition(opt.toastX, opt.toastY);
        }

        // Notify the visible fragment, or the only one, that the activity is finishing.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // The size check lets a lone fragment be notified even when it is not visible. At most
            // one fragment is notified.
            if (fragment instanceof AbsFragment && (fragment.isVisible() || fragments.size() == 1)) {
                ((AbsFragment) fragment).onActivityFinish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Let visible fragments consume the back key first.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The first visible fragment returning true stops the default handling. Fragments
            // returning false pass the key on.
            if (fragment instanceof AbsFragment && fragment.isVisible() && ((AbsFragment) fragment).handleBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!parseIntent()) {
            // Error for parsing intent. Just finish the activity.
            finishWithError();
            return;
        }

        Support.log.format("{0}, {1}", entryFragment, String.valueOf(passthroughArgs));

        Fragment fragment = createFragment(entryFragment);
        if (fragment == null) {
            // Error for creating the entry fragment. Just finish the activity.
            finishWithError();
            return;
        }

        // The builder's extras become the entry fragment's arguments unchanged, so keys such as
        // the HtmlFragment ones pass straight through.
        fragment.setArguments(passthroughArgs);

        // The theme must be set before setContentView to affect the inflated layout. The fragment
        // is created earlier, so a bad class name finishes the activity before any layout is
        // inflated.
        if (themeId != 0) {
            setTheme(themeId);
        }
        // Support.getOptions() must be non-null here.
        if (Support.getOptions().showLoading) {
            WindowSetup.applyToActivity(this);
        }

        setContentView(layoutId);
        // Allow committing after Activity#onSaveInstanceState()
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(ResUtils.getIdRes("m4399_ope_fragment_container"), fragment).commitAllowingStateLoss();
    }

    /**
     * These keys are shared by ActivityBuilder and parseIntent(). Both sides must use the same
     * value for an extra to be found.
     */
    private static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    private static final String KEY_ACTIVITY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";
    private static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    private static final String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";

    /**
     * The builder for starting an activity that contains a fragment.
     */
    public final static class ActivityBuilder {

        private final Intent intent;
        private final Activity activity;
        private Bundle extras;

        ActivityBuilder(Activity activity, Class<? extends AbsActivity> target) {
            this.activity = activity;
            this.extras = new Bundle();
            this.intent = new Intent(activity, target);
        }

        /**
         * Set the theme for the activity.
         *
         * @param theme the theme for the activity.
         * @return the builder.
         */
        public ActivityBuilder setTheme(int theme) {
            // A theme of zero keeps the activity's default theme, since onCreate skips setTheme
            // for zero.
            intent.putExtra(KEY_ACTIVITY_THEME, theme);
            return this;
        }

        /**
         * Set the entry fragment for the activity.
         *
         * @param clazz the class of the entry fragment.
         * @return the builder.
         */
        public ActivityBuilder setEntryFragment(Class<? extends AbsFragment> clazz) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, clazz.getName());
            return this;
        }

        public ActivityBuilder putString(String key, String value) {
            extras.putString(key, value);
            return this;
        }

        /**
         * Replaces rather than merges. Values put earlier through putString are dropped, and later
         * putString calls write into the given bundle.
         */
        public ActivityBuilder setExtras(Bundle bundle) {
            this.extras = bundle;
            return this;
        }

        /**
         * Start the activity to host the entry fragment.
         */
        public void start() {
            // When the launching activity is no longer alive, the start is silently dropped.
            if (Checks.isActivityAlive(activity)) {
                intent.putExtra(KEY_PASSTHROUGH_ARGS, extras);
                ActivityUtils.startActivityWithTransition(activity, intent);
            }
        }
    }
}
