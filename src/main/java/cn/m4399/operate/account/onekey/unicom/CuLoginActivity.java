/*
 * Shows the Unicom one-key login screen. onCreate reads the masked phone number and access code
 * from the launching intent, takes the session status, config and result listener from the current
 * CuLoginProvider, inflates the config's layout and wires its views. The login button first checks
 * privacy consent, then applies a 2-second click throttle, then shows a spinner. Login, back and
 * the other-login link all funnel into onLoginResult, which restores the button, passes a Result
 * to the provider's listener and decides whether to finish. The provider must have set its config
 * before this activity starts, because initData and onLoginResult read it without a null check.
 */
package cn.m4399.operate.account.onekey.unicom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.ClickableTextBuilder;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.PreLoginStatus;
import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.PrivacyViews;
import cn.m4399.operate.account.carrier.AccountManager;
import cn.m4399.operate.account.carrier.CarrierType;
import cn.m4399.operate.account.carrier.PrivacyDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

public class CuLoginActivity extends FragmentActivity {
    /**
     * Time of the last accepted login click in epoch milliseconds. It starts at zero, so the first
     * click always passes the throttle.
     */
    private long lastClickTime;
    private LoginConfig config;
    private PreLoginStatus preLoginStatus;
    private String desensitisedPhoneNo;
    private String accessCode;
    /**
     * Listener taken from the provider. When it is null, results only raise a toast.
     */
    private ResultCallback<String> loginListener;

    /**
     * Throttles login attempts by accepting a click only if more than 2000 ms have passed since
     * the last accepted one. For example, after a click accepted at 10000, a click at 11500 is
     * dropped (1500 ≤ 2000), while one at 12001 goes through.
     */
    private void onLoginClick() {
        long now;
        if ((now = System.currentTimeMillis()) - lastClickTime > 2000) {
            lastClickTime = now;
            showLoading();

            onLoginResult(Result.SUCCESS);
        }
    }

    /**
     * A layout without the given id gets no listener instead of failing, so optional controls such
     * as the nav return or the other-login link may be left out of custom layouts.
     */
    private void bindClick(int viewId, View.OnClickListener clickListener) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(clickListener);
        }
    }

    /**
     * Opens the entry's URL, titled with its name, in an HtmlFragment hosted by OperateActivity
     * with a full-screen, no-title-bar theme.
     */
    private void openPrivacy(PrivacyGroup.UrlPrivacyEntry entry) {
        HtmlFragment.builder().setUrl(entry.getUrl()).setTitle(entry.getName())
                .startWithTheme(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen, OperateActivity.class);
    }

    /**
     * Undoes showLoading first, so the button is usable again whatever the outcome. Code 0 hands
     * accessCode to the listener as success data; any other code passes the result's message with
     * an empty string as data.
     */
    private void onLoginResult(Result<Void> result) {
        findViewById(ResUtils.getIdRes("ct_account_login_btn")).setEnabled(true);
        findViewById(ResUtils.getIdRes("ct_account_login_text")).setVisibility(View.VISIBLE);
        ImageView loading = findViewById(ResUtils.getIdRes("ct_account_login_loading"));
        loading.clearAnimation();
        loading.setVisibility(View.GONE);

        long resultCode = result.getCode();
        if (loginListener != null) {
            if (resultCode == 0) {
                loginListener.onResult(new Result<>(result.getCode(), true, "success", accessCode));
            } else {
                loginListener.onResult(new Result<>(result.getCode(), false, result.getMessage(), ""));
            }
        } else {
            Toast.makeText(this, ResUtils.getStringId("m4399_login_error_no_login_listener"), Toast.LENGTH_SHORT).show();
        }

        // Success, close login page
        if (resultCode == 0
                // Close page if switching account.
                || resultCode == 80201
                // Close page if exiting.
                || resultCode == 80200
                // Close page if config is empty and no showing other login way.
                || config.isPrivacyItemsEmpty() && !isOtherLoginVisible()) {
            // The finish override below also plays the config's exit animation.
            finish();
        }
    }

    /**
     * Must run before setContentView, because the layout id comes from the config fetched here. A
     * missing or empty phone extra falls back to a default label string. The cast requires the
     * current service to be a CuLoginProvider, otherwise it throws ClassCastException.
     */
    private void initData() {
        Intent intent;
        if ((intent = getIntent()) != null) {
            desensitisedPhoneNo = intent.getStringExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO");
            accessCode = intent.getStringExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE");
        }
        if (TextUtils.isEmpty(desensitisedPhoneNo)) {
            desensitisedPhoneNo = getString(ResUtils.getStringId("ct_account_label_desensitise_phone_no_default"));
        }

        CuLoginProvider service = ((CuLoginProvider) AccountManager.getInstance().getCurrentService());
        preLoginStatus = service.getSession();
        config = service.getConfig();
        loginListener = service.getLoginCallback();
    }

    /**
     * Builds the agreement sentence from the config as spannable links. LinkMovementMethod makes
     * the spans clickable, and the transparent highlight hides the pressed colour.
     */
    private void initPrivacyText() {
        TextView privacyText = findViewById(ResUtils.getIdRes("ct_auth_privacy_text"));
        privacyText.setText(new ClickableTextBuilder() {
            @Override
            public Activity findActivity(View view) {
                return CuLoginActivity.this;
            }

            @Override
            protected void onLinkClick(Activity activity, PrivacyGroup.UrlPrivacyEntry entry) {
                openPrivacy(entry);
            }
        }.buildSpannable(config));
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void initBrand() {
        CarrierType carrier;
        int logo;
        // Maps the operator type to a carrier title and logo: 0 is mobile, 1 unicom and 2 telecom.
        // Type 3 and any unknown value fall to Other, which reuses the unicom logo.
        switch (preLoginStatus.getOperatorType()) {
            case 0:
                carrier = CarrierType.Mobile;
                logo = ResUtils.getDrawableId("mobile_account_brand_logo");
                break;
            case 1:
                carrier = CarrierType.Unicom;
                logo = ResUtils.getDrawableId("unicom_account_brand_logo");
                break;
            case 2:
                carrier = CarrierType.Telecom;
                logo = ResUtils.getDrawableId("ct_account_brand_logo");
                break;
            case 3:
            default:
                carrier = CarrierType.Other;
                logo = ResUtils.getDrawableId("unicom_account_brand_logo");
                break;
        }
        TextView brand = findViewById(ResUtils.getIdRes("ct_account_brand_view"));
        // The carrier's title fills the formatter string, so operator type 1 produces the
        // service-provider line with the Unicom title.
        brand.setText(getString(ResUtils.getStringId("unicom_label_service_provider_formatter"),
                getString(carrier.getTitleResId())));
        brand.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(logo), null, null, null);
    }

    /**
     * Requires setContentView to have run. The logo, phone text and checkbox are fetched without
     * null checks, so the config's layout must contain them.
     */
    private void initViews() {
        // APP's nav return
        bindClick(ResUtils.getIdRes("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Other login way
        bindClick(ResUtils.getIdRes("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reported as a failure with code 80201, which onLoginResult treats as a reason to
                // close the page.
                onLoginResult(new Result<Void>(80201, false, ResUtils.getStringId("unicom_message_80201")));
            }
        });

        // APP's logo
        ImageView logo = findViewById(ResUtils.getIdRes("ct_account_app_logo"));
        int logoRes;
        // A non-zero theme resource from the config wins. Otherwise a drawable already set in the
        // layout is kept, and only an empty ImageView receives the current carrier's logo.
        if (config.getThemeRes() != 0) {
            logoRes = config.getThemeRes();
            logo.setImageResource(logoRes);
        } else {
            if (logo.getDrawable() == null) {
                logoRes = CarrierType.currentCarrier().getLogoResId();
                logo.setImageResource(logoRes);
            }
        }

        // Phone no.
        TextView phoneNo = findViewById(ResUtils.getIdRes("ct_account_insensitive_phone"));
        phoneNo.setText(desensitisedPhoneNo);

        // Brand
        initBrand();

        // One Login
        bindClick(ResUtils.getIdRes("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(final View clickedView) {
                // Ask for privacy consent first if not checked
                final CheckBox checkBox = findViewById(ResUtils.getIdRes("ct_auth_privacy_checkbox"));
                // The box is read at click time. If consent is unchecked, PrivacyDialog opens, and
                // confirming it starts login and ticks the box so the next click goes straight
                // through.
                if (checkBox.isChecked()) {
                    onLoginClick();
                } else {
                    new PrivacyDialog(CuLoginActivity.this, CuLoginActivity.this.config) {
                        @Override
                        public void onConfirm() {
                            onLoginClick();
                            // Re-check
                            checkBox.setChecked(true);
                        }

                        @Override
                        public void onPrivacyClick(Activity activity,
                                                   PrivacyGroup.UrlPrivacyEntry urlPrivacyEntry) {
                            openPrivacy(urlPrivacyEntry);
                        }
                    }.show();
                }

            }
        });

        // Privacy
        initPrivacyText();

        // Privacy-items
        PrivacyViews.populate((ViewGroup) getWindow().getDecorView(), config.getPrivacyItems());

        // Privacy-checkbox
        CheckBox checker = findViewById(ResUtils.getIdRes("ct_auth_privacy_checkbox"));
        // This default from config.isAutoCheck decides whether the first login click shows the
        // consent dialog.
        checker.setChecked(config.isAutoCheck());

        // Reports the page display to the login stats after all views are wired.
        AccountManager.getInstance().getLoginStats().onPageShown(this);
    }

    /**
     * Counterpart of the first lines of onLoginResult: it disables the button, hides its label and
     * starts the rotating icon that onLoginResult stops.
     */
    private void showLoading() {
        findViewById(ResUtils.getIdRes("ct_account_login_btn")).setEnabled(false);
        findViewById(ResUtils.getIdRes("ct_account_login_text")).setVisibility(View.GONE);
        ImageView loading = findViewById(ResUtils.getIdRes("ct_account_login_loading"));
        loading.setVisibility(View.VISIBLE);
        Animation rotate = AnimationUtils.loadAnimation(this, ResUtils.getAnimId("ct_account_rotate_anim_iv"));
        loading.startAnimation(rotate);
    }

    /**
     * The other-login link counts as visible only when it exists in the layout and is VISIBLE;
     * INVISIBLE and GONE both count as hidden.
     */
    private boolean isOtherLoginVisible() {
        View otherView = findViewById(ResUtils.getIdRes("ct_account_other_login_way"));
        return otherView != null && otherView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the config's dialog and web resources as the exit animation pair after finishing.
        overridePendingTransition(config.getDialogRes(), config.getWebRes());
    }

    @Override
    public void onBackPressed() {
        // Reports code 80200 after the default back handling, so the listener learns that the page
        // was left without logging in.
        super.onBackPressed();
        onLoginResult(new Result<Void>(80200, false, ResUtils.getStringId("unicom_message_80200")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: initData supplies the config, setContentView uses its layout id, and
        // initViews then looks up views in that layout.
        initData();

        setContentView(config.getAuthActivityRes());

        initViews();
    }
}
