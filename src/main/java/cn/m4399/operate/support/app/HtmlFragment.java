package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;

/**
 * HTML based fragment, showing content in an {@link AlWebView}.
 * <p>
 * Use {@link FragmentBuilder} to construct it. The navigation style, title,
 * progress style and entry URL are read from the arguments.
 */
public class HtmlFragment extends AbsFragment implements WebErrorListener {

    protected AlWebView webView;
    protected View errorView;
    protected NavigationBar navBar;
    protected String entryUrl;
    protected int progressStyle;
    protected FileChooseWebChromeClient chromeClient;

    /**
     * Collapsing inflates the outside stub and shows the title. Inside inflates the inside stub
     * without a title. Any other value, including 2, gives an empty bar and inflates nothing.
     */
    private NavigationBar createNavBar() {
        int navigation;

        if (getArguments() != null) {
            navigation = getArguments().getInt(KEY_NAVIGATION, NAVIGATION_BAR_COLLAPSING);
        } else {
            // Without arguments no navigation bar is inflated.
            navigation = 2;
        }

        boolean collapsing = (navigation == NAVIGATION_BAR_COLLAPSING || navigation == NAVIGATION_BAR_INSIDE);
        if (collapsing) {
            // Inflate navigation view according to configuration.
            boolean inside = (navigation == NAVIGATION_BAR_INSIDE);
            int id = inside ?
                    ResUtils.getIdRes("m4399_webview_stub_inside_nav") : ResUtils.getIdRes("m4399_webview_stub_outside_nav");
            ((ViewStub) findView(id)).inflate();

            // Created after the stub is inflated, so the navigation views are already in rootView.
            NavigationBar delegation = new NavigationBar(rootView);

            // Set title if necessary.
            String title = getTitle();
            if (navigation == NAVIGATION_BAR_COLLAPSING && !TextUtils.isEmpty(title)) {
                delegation.setTitle(title);
            }

            return delegation;
        } else {
            // Use empty navigation.
            return new NavigationBar.Empty(getContext());
        }
    }

    private void bindNavClick() {
        navBar.setOnBackClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavClick();
            }
        });
    }

    /**
     * Define what to do after clicking the navigation button. If current
     * fragment is a dialog then dismiss it, otherwise go back in the hosting
     * activity.
     * <p>
     * Override this method if need other operation after the button is clicked.
     */
    protected void onNavClick() {
        if (getDialog() != null) {
            dismiss();
        } else {
            goBack();
        }
    }

    /**
     * Swaps the web view for the error view, inflating it on the first error only. Tapping the
     * container reloads the entry URL with history cleared. Tapping the header opens the system
     * settings.
     */
    @Override
    public void onWebError(String url, String description) {
        if (errorView == null) {
            errorView = ((ViewStub) findView(ResUtils.getIdRes("m4399_webview_stub_error_view"))).inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // Back now leaves instead of walking web history.
        bindNavClick();

        errorView.findViewById(ResUtils.getIdRes("m4399_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                webView.loadAndClearHistory(entryUrl);
            }
        });

        errorView.findViewById(ResUtils.getIdRes("m4399_webview_error_view_header")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.getLayoutId("m4399_ope_support_fragment_html");
    }

    /**
     * Hands the activity result over to the {@link FileChooseWebChromeClient}.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Relies on chromeClient, which initViews() creates.
        chromeClient.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called for its side effect of filling progressStyle and entryUrl from the arguments. The
        // result is ignored here, and onCreateView calls it again.
        isStateValid();
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Not cancelable, so the back key and outside taps don't dismiss it. The navigation button
        // dismisses through onNavClick().
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(Support.getOptions().toastLength);
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Destroy the native WebView inside the container.
            WebView webView = this.webView.findViewById(ResUtils.getIdRes("m4399_native_webview"));
            if (webView != null) {
                webView.destroy();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared so the next view creation inflates a fresh error stub from the new layout
        // instead of reusing a view from the destroyed tree.
        errorView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading starts only after initViews() has created webView and set its clients, so the
        // first page events reach them.
        webView.loadWithInterceptors(entryUrl, this, createPlugins());
    }

    /**
     * Without arguments, the fields keep their earlier values. Otherwise the defaults are style 0
     * and an empty URL.
     */
    @Override
    protected boolean isStateValid() {
        // The fragment can't work without the support context.
        if (Support.getContext() == null) {
            return false;
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // These literals equal KEY_PROGRESS_STYLE and KEY_ENTRY_URL, lowercase k included, and
            // must stay in step with them.
            progressStyle = bundle.getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
            entryUrl = bundle.getString("HtmlFragment.KEY_ENTRY_URL", "");
        }

        return true;
    }

    @Override
    protected void initViews() {
        // The nav bar is built first because the page-finished handler below uses it.
        navBar = createNavBar();

        webView = findView(ResUtils.getIdRes("m4399_webview_parent"));
        webView.setProgressStyle(progressStyle);
        // setPageListener() replaces this client entirely and repeats the same handling.
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {

            @Override
            public void onPageFinished(WebView view, String url) {
                // When the page can go back, the back button walks the web
                // history and the close button leaves; otherwise it leaves.
                if (HtmlFragment.this.webView.canGoBackFrom(url)) {
                    navBar.setOnBackClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HtmlFragment.this.webView.goBack();
                        }
                    }).setOnCloseClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onNavClick();
                        }
                    });
                } else {
                    bindNavClick();
                }
                super.onPageFinished(view, url);
            }
        });
        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * Create plugins for HTML. Implement this method if it wants plugins.
     *
     * @return Plugins
     */
    protected UrlInterceptor[] createPlugins() {
        return new UrlInterceptor[0];
    }

    /**
     * Swaps in a client that also reports every page start as success, not only the first. Does
     * nothing before initViews() or with no callback.
     */
    protected void setPageListener(final ResultCallback<Void> callback) {
        if (webView == null || callback == null) {
            return;
        }
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {

            @Override
            public void onPageFinished(WebView view, String url) {
                // When the page can go back, the back button walks the web
                // history and the close button leaves; otherwise it leaves.
                if (HtmlFragment.this.webView.canGoBackFrom(url)) {
                    navBar.setOnBackClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HtmlFragment.this.webView.goBack();
                        }
                    }).setOnCloseClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onNavClick();
                        }
                    });
                } else {
                    bindNavClick();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                callback.onResult(Result.SUCCESS);
            }
        });
    }

    /**
     * Must match the literals read in isStateValid().
     */
    protected final static String KEY_PROGRESS_STYLE = "HtmlFragment.kEY_PROGRESS_STYLE";
    protected final static String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    protected final static String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";

    /**
     * Navigation style: Collapsing with title
     */
    public static final int NAVIGATION_BAR_COLLAPSING = 0;

    /**
     * Navigation style: Inside
     */
    public static final int NAVIGATION_BAR_INSIDE = 1;

    public static FragmentBuilder builder() {
        return new FragmentBuilder();
    }

    /**
     * The builder for starting HTML fragment
     */
    public static class FragmentBuilder {

        protected Class<? extends HtmlFragment> fragmentClass = HtmlFragment.class;
        protected final Bundle args = new Bundle();

        protected FragmentBuilder() {
        }

        /**
         * Construct the fragment via the target class.
         *
         * @param clz the target class of fragment.
         * @return the builder to construct the fragment.
         */
        public FragmentBuilder setFragmentClass(Class<? extends HtmlFragment> clz) {
            fragmentClass = clz;
            return this;
        }

        public AbsFragment build() {
            return AbsFragment.newInstance(fragmentClass, args);
        }

        /**
         * Set the entry url of the HTML.
         *
         * @param url the entry url.
         * @return fragment builder.
         */
        public FragmentBuilder setUrl(String url) {
            args.putString(KEY_ENTRY_URL, url);
            return this;
        }

        public FragmentBuilder setNavigation(int type) {
            args.putInt(KEY_NAVIGATION, type);
            return this;
        }

        public FragmentBuilder setProgressStyle(int style) {
            args.putInt(KEY_PROGRESS_STYLE, style);
            return this;
        }

        /**
         * Stored as an int, so getTitle() treats it as a resource id. res must not be null, or
         * unboxing throws.
         */
        public FragmentBuilder setTitleRes(Integer res) {
            args.putInt(KEY_FRAGMENT_TITLE, res);
            return this;
        }

        /**
         * Uses the same key as setTitleRes, so the last call wins.
         */
        public FragmentBuilder setTitle(String title) {
            args.putString(KEY_FRAGMENT_TITLE, title);
            return this;
        }

        /**
         * Start itself in the target activity, using
         * {@code android.R.style.Theme_Black_NoTitleBar_Fullscreen} as the theme.
         *
         * @param context   the activity.
         * @param container the class of the hosting activity.
         */
        public void start(Activity context, Class<? extends AbsActivity> container) {
            startWithTheme(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen, container);
        }

        /**
         * Start itself with the target activity. Using the resource of id as
         * the theme.
         *
         * @param context   the activity.
         * @param container the class of the hosting activity.
         * @param theme     The theme for activity
         */
        public void startWithTheme(Activity context, int theme, Class<? extends AbsActivity> container) {
            // args become the activity's passthrough extras, and from there the entry fragment's
            // arguments.
            AbsActivity.newBuilder(context, container)
                    .setEntryFragment(fragmentClass).setTheme(theme)
                    .setExtras(args)
                    .start();
        }

        /**
         * Show itself in the activity.
         *
         * @param activity     the activity which holds the fragment.
         * @param addBackStack True if this transaction should be added to the
         *                     back stack.
         */
        public void showIn(FragmentActivity activity, boolean addBackStack) {
            // Does nothing unless the activity is an AbsActivity, since only that class provides
            // addFragment and its container.
            if (activity instanceof AbsActivity) {
                AbsFragment f = build();
                ((AbsActivity) activity).addFragment(f, addBackStack);
            }
        }
    }
}
