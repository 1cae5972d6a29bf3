/*
 * Confirmation dialog whose layout comes from the LoginConfig. It has cancel and confirm buttons
 * and a text of clickable privacy links. Subclasses decide what confirming does and how a link
 * opens. Confirming calls onConfirm first and then dismisses the dialog.
 */
package cn.m4399.operate.account.carrier;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ClickableTextBuilder;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.util.ResUtils;

public abstract class PrivacyDialog extends Dialog {
    private final int layoutRes;
    private final LoginConfig config;

    public PrivacyDialog(Activity context, LoginConfig config) {
        super(context, ResUtils.getStyleId("ct_account_dialog_theme"));
        this.layoutRes = config.getPrivacyDialogRes();
        this.config = config;
        // The owner activity set here is what findActivity returns when a privacy link is tapped.
        setOwnerActivity(context);
    }

    public abstract void onConfirm();

    public abstract void onPrivacyClick(Activity context, PrivacyGroup.UrlPrivacyEntry entry);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls. The layout must contain the three ids, or the
        // listener and text calls fail on a null view.
        setContentView(layoutRes);

        findViewById(ResUtils.getIdRes("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyDialog.this.dismiss();
            }
        });

        findViewById(ResUtils.getIdRes("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs while the dialog is still showing; dismiss follows it.
                PrivacyDialog.this.onConfirm();
                PrivacyDialog.this.dismiss();
            }
        });

        TextView tp = findViewById(ResUtils.getIdRes("ct_account_dialog_privacy"));
        // LinkMovementMethod lets the clickable spans receive taps. The transparent highlight
        // hides the tap color.
        tp.setMovementMethod(LinkMovementMethod.getInstance());
        tp.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        // Each link tap in the built text is passed to onPrivacyClick together with the owner
        // activity.
        tp.setText(new ClickableTextBuilder() {
            @Override
            public Activity findActivity(View widget) {
                return PrivacyDialog.this.getOwnerActivity();
            }

            @Override
            protected void onLinkClick(Activity context, PrivacyGroup.UrlPrivacyEntry link) {
                PrivacyDialog.this.onPrivacyClick(context, link);
            }
        }.buildSpannable(config));
    }
}
