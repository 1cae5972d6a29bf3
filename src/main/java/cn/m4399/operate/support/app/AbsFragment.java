/*
 * Base for fragments whose view is inflated from getLayoutRes in onCreateView, after an
 * isStateValid check that can close the hosting activity instead. The inflated root is kept in
 * rootView, and the id-based helpers look views up under it, ignoring ids that are not found.
 * Titles come from the KEY_FRAGMENT_TITLE argument, as a string resource or as text, before
 * falling back to getDefaultTitle. handleBackPressed and onActivityFinish are hooks that
 * AbsActivity calls, and addFragment hands a new fragment to an AbsActivity host.
 */
package cn.m4399.operate.support.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Instances;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

/**
 * Base class for fragments. AbsFragment provides basic templates like:
 * <ul>
 * <li>its view gets from the child class via {@link #getLayoutRes()}</li>
 * <li>UI initialization through override {@link #initViews()}</li>
 * </ul>
 */
public abstract class AbsFragment extends DialogFragment {

    protected static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    /**
     * Set only by onCreateView when getLayoutRes is nonzero; the helpers below dereference it, so
     * they need that inflation to have happened.
     */
    protected View rootView;

    /**
     * Returns null when Instances cannot create the class; arguments are set only on a created
     * instance.
     */
    public static AbsFragment newInstance(Class<? extends AbsFragment> clazz, Bundle bundle) {
        @SuppressWarnings("unchecked")
        AbsFragment f = Instances.newInstance(clazz);
        if (f != null) {
            f.setArguments(bundle);
        }
        return f;
    }

    /**
     * Find child view in the view tree.
     *
     * @param id the id of the child view.
     * @return the child view.
     */
    protected final <T extends View> T findView(int id) {
        // The cast is unchecked, so a wrong expected type fails only where the result is assigned.
        return (T) rootView.findViewById(id);
    }

    protected final void setTextRes(int id, int res) {
        TextView view = rootView.findViewById(id);
        if (view != null) {
            view.setText(res);
        }
    }

    protected final void bindClick(int id, View.OnClickListener click) {
        View view = rootView.findViewById(id);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(click);
        }
    }

    protected final void setText(int id, CharSequence value) {
        TextView view = rootView.findViewById(id);
        if (view != null) {
            view.setText(value);
        }
    }

    protected final void setViewVisible(int id, boolean show) {
        View view = findView(id);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected final void addFragment(Fragment target, boolean backStack) {
        // Replace the current fragment in the hosting activity.
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity != null && target != null) {
            activity.addFragment(target, backStack);
        } else {
            Support.log.d("WARNING: Activity or fragment is null? ");
        }
    }

    protected final void closeActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * INVISIBLE keeps the view's space in the layout, unlike the GONE used by setViewVisible.
     */
    protected final void setViewHidden(int id, boolean show) {
        View view = findView(id);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * @return the layout resource, or zero for no view.
     */
    protected abstract int getLayoutRes();

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On an invalid state the user sees the broken-state toast, the activity is finished, and
        // the superclass view is returned instead of this fragment's layout.
        if (!isStateValid()) {
            Toast.makeText(getActivity(), ResUtils.getString(ResUtils.getStringId("m4399_error_broken_state")),
                    Toast.LENGTH_SHORT).show();
            closeActivity();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        int layoutRes = getLayoutRes();
        // A zero layout yields no view; rootView then stays unset and initViews is not called.
        if (layoutRes == 0) {
            return null;
        }

        // With a null parent the root's layout parameters are not resolved against a container;
        // the clickable root consumes touches so they do not reach views underneath.
        rootView = inflater.inflate(layoutRes, null, false);
        rootView.setClickable(true);
        initViews();

        return rootView;
    }

    /**
     * Fragment saves title in arguments with "AbsFragment.KEY_FRAGMENT_TITLE".
     */
    protected final String getTitle() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            Object o = bundle.get(KEY_FRAGMENT_TITLE);
            // putInt stores the title as an Integer and putString as a String; any other type is
            // ignored. For example, a title resource of 0 falls through to getDefaultTitle, which
            // returns empty text unless overridden.
            if (o instanceof Integer) {
                int titleRes = (int) o;

                if (titleRes != 0) {
                    return getString(titleRes);
                }
            } else if (o instanceof String) {
                String title = (String) o;
                if (!TextUtils.isEmpty(title)) {
                    return title;
                }
            }
        }

        return getDefaultTitle();
    }

    /**
     * Override to provide useful title.
     */
    protected String getDefaultTitle() {
        return "";
    }

    /**
     * Override to provide state terminator.
     */
    protected boolean isStateValid() {
        return true;
    }

    /**
     * Override to initialize the views in it.
     */
    protected abstract void initViews();

    /* ============ Apply for regular methods ============ */

    protected void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public final Activity getAttachedActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            // Unlike getActivity, this fails at once with a RuntimeException when the fragment is
            // detached.
            throw new RuntimeException("no attached to an Activity");
        }
        return activity;
    }

    /**
     * Return true to consume the back key; AbsActivity asks only visible fragments before its
     * default back handling.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Called by AbsActivity.finish on the visible fragment, or on the only one, as the activity
     * finishes.
     */
    public void onActivityFinish() {
    }

    public void setOrientation(int orientation) {
        Activity activity = getActivity();
        // The orientation request is skipped when the activity is missing or not alive.
        if (Checks.isActivityAlive(activity)) {
            activity.setRequestedOrientation(orientation);
        }
    }
}
