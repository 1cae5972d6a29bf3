/*
 * Configures a login authorization page through an AuthTheme.Builder that the instance holds. show
 * must run first: it reads attribute values from the configured XML resource into the spec fields,
 * sets full-screen and content layout options, then applies number, login button, loading dialog,
 * privacy clause and web page styling in turn. buildPage is called later with the activity that
 * hosts the page. It places the extension container below the login button, wires the return view,
 * fills the privacy items and returns the same builder that show filled.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import cn.m4399.operate.support.app.LoadingDialog;
import cn.m4399.operate.util.ResUtils;

public class AuthPageBuilder {

    /**
     * These spec objects are filled from XML attributes in show, and the setup methods read them,
     * so they must be populated before any of those methods runs.
     */
    final PageState pageState = new PageState();
    final AuthLoginButtonStyle layoutSpec = new AuthLoginButtonStyle();
    final TextAttrs resSpec = new TextAttrs();
    final TitleSpec titleSpec = new TitleSpec();
    final LogoSpec logoSpec = new LogoSpec();
    /**
     * Not filled from XML; styleNav loads it from the privacy web view resource id.
     */
    final PolicySpec policySpec = new PolicySpec();
    final LoadingViewStyle buttonSpec = new LoadingViewStyle();

    private final XmlIdBinder viewBinder = new XmlIdBinder();
    /**
     * The single builder shared by show and buildPage; buildPage returns this instance whatever
     * the setup methods were passed.
     */
    private final AuthTheme.Builder builder = new AuthTheme.Builder();

    public AuthTheme.Builder buildPage(Activity view, LoginConfig config) {

        // The container may be absent from the layout; then the margin step is skipped and
        // PrivacyViews.populate receives null.
        ViewGroup group = view.findViewById(ResUtils.getIdRes("ct_account_extend_view_container"));
        if (null != group) {
            ViewGroup.LayoutParams lp = group.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
                // Places the container 24 dp below the login button: with marginTop 200 and height
                // 48 the top margin becomes dpToPx(272).
                params.topMargin = DisplayUtils.dpToPx(layoutSpec.marginTop + layoutSpec.height + 24);
                group.setLayoutParams(params);
            }

        }

        View returnView = view.findViewById(ResUtils.getIdRes("ct_account_nav_return"));
        if (returnView != null) {
            returnView.setClickable(true);
            returnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Handling of the return action is delegated to the AuthManager singleton
                    // rather than done here.
                    AuthManager.getInstance().onNavReturn();
                }
            });
        }

        PrivacyViews.populate(group, config.getPrivacyItems());

        return builder;
    }

    /**
     * The horizontal margins add both specs, e.g. a layout margin of 16 and a text margin of 8
     * give 24. The same marginTop serves as both the top and bottom offset, and width -1 is passed
     * with the spec height.
     */
    void layoutNav(AuthTheme.Builder builder) {
        builder
                .setLoginButtonTextColor(resSpec.textColor)
                .setLoginButtonBackground(layoutSpec.background)
                .setLoginButtonText(resSpec.text, resSpec.textColor, resSpec.textSize, false)
                .setLoginButtonOffsetY(layoutSpec.marginTop)
                .setLoginButtonBottomOffsetY(layoutSpec.marginTop)
                .setLoginButtonSize(-1, layoutSpec.height)
                .setLoginButtonMargin(layoutSpec.marginLeft + resSpec.marginLeft, layoutSpec.marginRight + resSpec.marginRight);
    }

    void styleNav(AuthTheme.Builder builder, int uiConfigId) {
        // policySpec must be loaded here, before its nav text color and size are read below.
        policySpec.load(uiConfigId);
        builder.setWebTheme(ResUtils.getStyleId("cm_privacy_dialog_theme"))
                .setWebNavColor(0xffffff)
                .setWebNavLayout(ResUtils.getLayoutId("umcsdk_title_layout"), "ct_account_webview_return")
                .setWebNavTextColor(policySpec.navTextColor)
                .setWebNavTextSize(policySpec.navTextSize);
    }

    /**
     * Applies the check box images and the initial checked state, then binds privacyText into
     * logoSpec so it can supply the clause template, names and URLs.
     */
    void layoutPrivacy(AuthTheme.Builder builder, final boolean autoCheck, PrivacyGroup privacyText) {
        builder
                .setCheckedImage(titleSpec.checkedImage)
                .setUncheckedImage(titleSpec.uncheckedImage)
                .setCheckBox(titleSpec.checkedImage, titleSpec.uncheckedImage, 16, 16)
                .setPrivacyChecked(autoCheck);
        logoSpec.bind(privacyText);
        // Four clause slots, indices 0 through 3, are always passed, whatever the number of
        // clauses the bound text holds.
        builder.setPrivacyClauses(logoSpec.template,
                logoSpec.clauseName(0), logoSpec.clauseUrl(0),
                logoSpec.clauseName(1), logoSpec.clauseUrl(1),
                logoSpec.clauseName(2), logoSpec.clauseUrl(2),
                logoSpec.clauseName(3), logoSpec.clauseUrl(3))
                .setPrivacyTextStyle(logoSpec.textSize, logoSpec.textColor, logoSpec.highlightColor(), false, false)
                .setClauseColors(logoSpec.textColor, logoSpec.clauseColor());
        builder.setPrivacyMargin(16, 16)
                .setPrivacyOffsetY(24)
                .setPrivacyBottomOffsetY(0)
                .setUncheckedTip(ResUtils.getString(ResUtils.getStringId("cmsdk_privacy_unchecked_toast")))
                .setClauseQuotes(false);
    }

    /**
     * Order matters: the XML must be inflated into the specs before the setup calls read them.
     * XmlIdBinder catches and prints parse errors, so on failure the specs keep their defaults.
     */
    public void show(LoginConfig loginConfig) {
        viewBinder.inflate(loginConfig.getAuthActivityRes(),
                pageState,
                layoutSpec,
                resSpec,
                buttonSpec,
                titleSpec,
                logoSpec);

        builder.setFullScreen(true)
                .setHideNavBar(true)
                .setThemeId(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .setContentLayout(ResUtils.getLayoutId("umcsdk_auth_layout_4399"))
                .setStatusBar(0x333333, true);

        setupMaster(builder);
        layoutNav(builder);
        setupLoading(builder);
        layoutPrivacy(builder, loginConfig.isAutoCheck(), loginConfig.getPrivacyText());
        styleNav(builder, loginConfig.getPrivacyWebviewRes());
    }

    void setupLoading(AuthTheme.Builder builder) {
        // The listener keeps its dialog in a field so that onLoadingEnd can dismiss the one that
        // onLoadingStart opened.
        builder.setLoadingListener(new LoadingListener() {
            LoadingDialog loadingDialog;

            @Override
            public void onLoadingEnd(Context context, JSONObject jsonObject) {
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    // Cleared so that a later end callback with no new start does nothing.
                    loadingDialog = null;
                }
            }

            @Override
            public void onLoadingStart(Context context, JSONObject jsonObject) {
                // The context must be an Activity; any other Context throws ClassCastException
                // here.
                Activity activity = (Activity) context;
                loadingDialog = LoadingDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
            }
        });
    }

    void setupMaster(AuthTheme.Builder builder) {
        // The same offset is used for both the top and the bottom number offsets.
        builder.setNumberSize(pageState.numberSize, true)
                .setNumberColor(pageState.numberColor)
                .setNumberOffsetY(pageState.numberOffsetY)
                .setNumberBottomOffsetY(pageState.numberOffsetY);
    }
}
