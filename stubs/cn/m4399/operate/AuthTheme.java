// Stand-in for China Mobile's one-key login SDK (CmUnionSdk): the auth page's look, kept as set.
package cn.m4399.operate;

/**
 * Most Builder setters here ignore their arguments and just return the builder. Only the layout,
 * number size and colour, button text, privacy state, clauses, unchecked tip and loading listener
 * are kept, in public fields a test can read.
 */
public class AuthTheme {
    public static class Builder extends AuthUi.AuthPage {
        public int contentLayout, numberSize, numberColor;
        public String buttonText, uncheckedTip, clauses[];
        public boolean privacyChecked;
        public LoadingListener loadingListener;

        public Builder setFullScreen(boolean b) { return this; }
        public Builder setHideNavBar(boolean b) { return this; }
        public Builder setThemeId(int id) { return this; }
        public Builder setContentLayout(int layout) { contentLayout = layout; return this; }
        public Builder setStatusBar(int color, boolean light) { return this; }
        public Builder setLoadingListener(LoadingListener l) { loadingListener = l; return this; }
        public Builder setNumberSize(int size, boolean bold) { numberSize = size; return this; }
        public Builder setNumberColor(int color) { numberColor = color; return this; }
        public Builder setNumberOffsetY(int y) { return this; }
        public Builder setNumberBottomOffsetY(int y) { return this; }
        public Builder setLoginButtonTextColor(int c) { return this; }
        public Builder setLoginButtonBackground(String name) { return this; }
        public Builder setLoginButtonText(String text, int color, int size, boolean bold) { buttonText = text; return this; }
        public Builder setLoginButtonOffsetY(int y) { return this; }
        public Builder setLoginButtonBottomOffsetY(int y) { return this; }
        public Builder setLoginButtonSize(int w, int h) { return this; }
        public Builder setLoginButtonMargin(int l, int r) { return this; }
        public Builder setWebTheme(int id) { return this; }
        public Builder setWebNavColor(int c) { return this; }
        public Builder setWebNavLayout(int layout, String returnId) { return this; }
        public Builder setWebNavTextColor(int c) { return this; }
        public Builder setWebNavTextSize(int s) { return this; }
        public Builder setCheckedImage(String name) { return this; }
        public Builder setUncheckedImage(String name) { return this; }
        public Builder setCheckBox(String checked, String unchecked, int w, int h) { return this; }
        public Builder setPrivacyChecked(boolean b) { privacyChecked = b; return this; }
        public Builder setPrivacyClauses(String template, String... nameUrls) { clauses = nameUrls; return this; }
        public Builder setPrivacyTextStyle(int size, int color, int highlight, boolean a, boolean b) { return this; }
        public Builder setClauseColors(int text, int clause) { return this; }
        public Builder setPrivacyMargin(int l, int r) { return this; }
        public Builder setPrivacyOffsetY(int y) { return this; }
        public Builder setPrivacyBottomOffsetY(int y) { return this; }
        public Builder setUncheckedTip(String tip) { uncheckedTip = tip; return this; }
        public Builder setClauseQuotes(boolean b) { return this; }
    }
}
