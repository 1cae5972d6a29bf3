/*
 * Shows a dialog whose layout gets the Builder's title and buttons as soon as the content view is
 * set. Given a url, it becomes a web dialog: its AlWebView is found in initViews and loads the
 * page in onCreate. Button views sit in stubs, so only the buttons the Builder configures are
 * inflated.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.ResUtils;

/**
 * A dialog on the Builder's layout that shows the Builder's title and buttons
 * (m4399_id_tv_dialog_title, m4399_id_tv_positive, m4399_id_tv_negative; button stubs are inflated
 * for the buttons that are set).
 */
public class BaseDialog extends AbsDialog {
    /**
     * Stays null for dialogs built without a url, which is how onCreate tells the two kinds apart.
     */
    protected AlWebView webView;
    private String pageUrl;
    private int progressStyle;

    public BaseDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    /** A web dialog: its layout's AlWebView (m4399_webview_parent) loads the url once created. */
    public BaseDialog(Activity activity, String url, int progressStyle, Builder builder) {
        super(activity, builder);
        this.pageUrl = url;
        this.progressStyle = progressStyle;
    }

    public BaseDialog(Activity activity, String url) {
        this(activity, url, 0, new Builder().setMessage(ResUtils.getLayoutId("m4399_ope_support_dialog_webview")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (webView != null) {
            webView.load(pageUrl);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        applyBuilderTitle();
        boolean positive = bindButton("positive", config.positiveText, config.positiveRes,
                config.positiveListener, DialogInterface.BUTTON_POSITIVE);
        boolean negative = bindButton("negative", config.negativeText, config.negativeRes,
                config.negativeListener, DialogInterface.BUTTON_NEGATIVE);
        // The divider between the buttons is needed only when both are shown; a single button gets
        // none.
        if (positive && negative) {
            inflateStub(ResUtils.getIdRes("m4399_id_stub_vertical_divider"));
        }
    }

    /**
     * Returns whether the button was shown: false when the Builder gave it no text, text id or
     * listener, or when the layout has no such button. For "positive" it inflates
     * m4399_id_stub_positive_container, then finds m4399_id_tv_positive.
     */
    private boolean bindButton(String name, CharSequence text, int textRes,
                               final DialogInterface.OnClickListener listener, final int which) {
        if (TextUtils.isEmpty(text) && textRes == 0 && listener == null) {
            return false;
        }
        inflateStub(ResUtils.getIdRes("m4399_id_stub_" + name + "_container"));
        TextView button = findViewById(ResUtils.getIdRes("m4399_id_tv_" + name));
        if (button == null) {
            return false;
        }
        button.setVisibility(View.VISIBLE);
        // Literal text wins over the string id; with neither, the layout's own label stays.
        if (!TextUtils.isEmpty(text)) {
            button.setText(text);
        } else if (textRes != 0) {
            button.setText(textRes);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button with no listener still shows but does nothing here; the listener gets
                // this dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE.
                if (listener != null) {
                    listener.onClick(BaseDialog.this, which);
                }
            }
        });
        return true;
    }

    @Override
    protected void initViews() {
        if (pageUrl != null) {
            // When a url was given, the layout must hold m4399_webview_parent, or setProgressStyle
            // throws on a null view.
            webView = findViewById(ResUtils.getIdRes("m4399_webview_parent"));
            webView.setProgressStyle(progressStyle);
        }
    }

    @Override
    protected void initData() {
    }
}
