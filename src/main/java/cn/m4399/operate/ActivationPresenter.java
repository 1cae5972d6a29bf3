/*
 * Gates game entry behind a server check. start posts the device parameters and the user state to
 * a check endpoint, and handleCheckResult turns the parsed CheckResult into one of three outcomes.
 * An allowed result that needs no check, or that canSkipActivation lets through, reports
 * activation and signals success. An allowed result that needs a check shows the activation
 * dialog, and a refused result shows the intercept dialog. notifyResult reports to whatever
 * callback is current, and the finished flag, while true, silences it and both show paths.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class ActivationPresenter implements ActivationContract{
    
    private final Activity activity;
    /**
     * Not final: setCallback can change who receives later results, including the result of a
     * check that is already in flight, because notifyResult reads this field when it fires.
     */
    private ResultCallback<Void> callback;

    /**
     * Both dialogs are kept so that a second check reuses the one already showing instead of
     * stacking a copy, and so that notifyResult can close it on success.
     */
    private AbsDialog activationDialog;
    private AbsDialog interceptDialog;

    /**
     * Read by notifyResult, showInterceptIfNeeded and showActivationIfNeeded; while it is true,
     * none of them has any effect.
     */
    private boolean finished;

    ActivationPresenter(Activity activity, ResultCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * For example, allow=true with need_check=true shows the activation dialog only when
     * canSkipActivation is false; if the game center is installed, it goes straight to
     * completeActivation. allow=false ignores need_check and always takes the intercept path.
     */
    private void handleCheckResult(CheckResult r) {
        boolean isAllow = r.isAllow();
        if(isAllow) {
            boolean needCheck = r.isNeedCheck();
            if(needCheck && !canSkipActivation()) {
                showActivationIfNeeded();
            } else {
                completeActivation();
            }
        } else {
            showInterceptIfNeeded(r);
        }
    }

    /**
     * A failure leaves both dialogs on screen, while a success closes whichever one is showing.
     */
    private void notifyResult(boolean b) {
        if(!finished) {
            callback.onResult(b ? Result.SUCCESS : Result.FAILURE);

            if(activationDialog != null && activationDialog.isShowing() && b) {
                activationDialog.dismiss();
            }

            if(interceptDialog != null && interceptDialog.isShowing() && b) {
                interceptDialog.dismiss();
            }
        }
    }

    /**
     * The activation report runs in the background and is not awaited, so success is signalled at
     * once and the report's outcome never changes the result.
     */
    private void completeActivation() {
        reportActivated();
        notifyResult(true);
    }

    private void showInterceptDialog(final CheckResult r) {

        final AbsDialog.Builder builder = new AbsDialog.Builder()
                .setMessage(ResUtils.getLayoutId("m4399_ea_activation_intercept_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                .setCancelable2(false);

        // The builder is made first, but when an intercept dialog is already showing the method
        // returns without using it, so repeated refusals keep a single dialog.
        if(interceptDialog != null && interceptDialog.isShowing()) {
            return;
        }

        interceptDialog = new AbsDialog(activity, builder) {
            // 倒计时结束或弹窗关闭后重新发起检查
            private final Runnable startTask = new Runnable() {
                @Override
                public void run() {
                    ActivationPresenter.this.start();
                }
            };

            // Cancelling the delayed task here means that closing the dialog by any path stops a
            // pending recheck.
            @Override
            public void dismiss() {
                super.dismiss();
                DelayedTasks.cancel(startTask);
            }

            @Override
            protected void initViews() {

            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Hands the touch to the floating-button controller before the normal dialog
                // handling, so touches on this dialog also reach that controller.
                SdkProvider.getInstance().getFabController().dispatchTouch(event);
                return super.onTouchEvent(event);
            }

            @Override
            protected void initData() {
                TextView tvContent = (TextView) findViewById(ResUtils.getIdRes("m4399_ope_id_tv_message"));
                // Lets long server content scroll inside the fixed-width dialog.
                tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
                tvContent.setText(r.getContent());
                setText(ResUtils.getIdRes("m4399_ope_id_btn_ok"), r.getButtonName());

                setClickListener(ResUtils.getIdRes("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing counts as a refusal: it shows the failure dialog with code 606,
                        // dismisses this dialog (which also cancels any pending recheck), and
                        // reports FAILURE.
                        AccountHelper.showFailDialog(activity, 606, "");
                        dismiss();
                        notifyResult(false);
                    }
                });

                setClickListener(ResUtils.getIdRes("m4399_ope_id_btn_ok"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The OK button only launches the enter action when the server sent one;
                        // it leaves the dialog open and reports no result.
                        JSONObject enter = r.getEnter();
                        if(enter != null) {
                            ActionHandler.ActionInfo ai = new ActionHandler.ActionInfo();
                            ai.parse(enter);
                            ActionHandler.launch(activity, ai);
                        }
                    }
                });

                // With a countdown, start() runs again once the delay passes and the whole check
                // repeats. Without one, the dialog stays until the close button is pressed.
                Long countdown = r.getCountdown();
                if(countdown != null) {
                    DelayedTasks.runDelayed(startTask, countdown);
                }
            }
        };

        interceptDialog.show();
    }

    private void requestCheck(ResultCallback<CheckResult> callback) {
        // The request method's callback parameter is the one TaskRunner supplies; the method's own
        // callback is handed to TaskRunner and receives the final parsed CheckResult, shown under
        // a loading indicator.
        TaskRunner.runWithLoading(activity, new NetworkTask<CheckResult>() {
            @Override
            public void request(ResultCallback<CheckResult> callback) {

                Map params = SdkProvider.getInstance().getDeviceParams();
                // Adds the user's state to the device parameters, so the server judges this user
                // on this device.
                params.put("state", SdkProvider.getInstance().getUser().state);

                RequestBuilder.post()
                        .setUrl("https://api.sdk-host.example/openapiv2/dujia-check.html")
                        .addBodyParams(params)
                        .sendAs(CheckResult.class, callback);
            }
        }, callback).execute();
    }

    private void showActivationDialog() {
        // The title and the negative button text come from the activation config. The negative
        // button opens the game box home in a new task, tagged with the activation source string,
        // and does not report a result.
        final AppConfig2.ActivationConfig config = SdkProvider.getInstance().getConfig().activationConfig;
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setTitle2(config.title)
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304"))
                .setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base"))
                .setCancelable2(false)
                .setNegativeButton(config.negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new GameBoxLauncher()
                                .setSource(ResUtils.getStringId("m4399_ope_game_box_from_activation"))
                                .openHome()
                                .setNewTask(true)
                                .launch(activity);
                    }
                });

        // Same guard as the intercept dialog: an activation dialog that is already showing is kept
        // and no second one is built.
        if(activationDialog != null && activationDialog.isShowing()) {
            return;
        }

        activationDialog = new AppDialog(activity, builder) {

            @Override
            protected void initData() {
                // Watches the host activity. On each resume, if skipping has become possible in
                // the meantime (for example, the game center is now installed), activation
                // completes, the dialog closes and the watcher removes itself. On destroy the
                // watcher also removes itself.
                activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityDestroyed(Activity activity1) {
                        // Lifecycle callbacks fire for every activity in the application, so only
                        // the presenter's own activity counts.
                        if(activity == activity1) {
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity1) {
                        if(activity == activity1 && canSkipActivation()) {
                            completeActivation();
                            dismiss();
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });
            }
        };

        activationDialog.show();
    }

    private void showInterceptIfNeeded(CheckResult r) {
        if(!finished) {
            showInterceptDialog(r);
        }
    }

    private void reportActivated() {
        // Runs without a loading indicator, and the empty callback drops the response, so a failed
        // report is never seen by the user.
        TaskRunner.runQuietly(activity, new NetworkTask<JsonResponseHandler>() {
            @Override
            public void request(ResultCallback<JsonResponseHandler> callback) {
                Map params = SdkProvider.getInstance().getDeviceParams();
                params.put("state", SdkProvider.getInstance().getUser().state);

                RequestBuilder.post()
                        .setUrl("https://api.sdk-host.example/openapiv2/dujia-activated.html")
                        .addBodyParams(params)
                        .sendAs(JsonResponseHandler.class, callback);
            }
        }, new ResultCallback<JsonResponseHandler>() {
            @Override
            public void onResult(Result<JsonResponseHandler> ignored) {
            }
        }).execute();
    }

    private void showActivationIfNeeded() {
        if(!finished) {
            showActivationDialog();
        }
    }

    private boolean canSkipActivation() {
        // True when the game center is installed, or when the config enables hykbSkip and the
        // package named below is installed. For example, hykbSkip=false with only that package
        // installed gives false.
        return Checks.isGameCenterInstalled() ||
                (SdkProvider.getInstance().getConfig().activationConfig.hykbSkip
                        && Checks.hasPackage("com.xmcy.hykb"));
    }

    @Override
    public void setCallback(ResultCallback<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        // Each call sends a new check; the intercept countdown calls this again, so start can run
        // many times on one presenter.
        requestCheck(new ResultCallback<CheckResult>() {
            @Override
            public void onResult(Result<CheckResult> r) {
                handleCheckResult(r.getData());
            }
        });
    }

    /**
     * Response model for the check endpoint. isSuccess accepts a body only when its code is 200,
     * and parse fills the fields, leaving defaults for any key that is missing.
     */
    private static class CheckResult implements ResponseParser {
        private boolean allow;
        private boolean needCheck;

        private String buttonName;
        private String buttonFunc;
        private String content;
        private JSONObject enter;
        private Long countdown;

        public JSONObject getEnter() {
            return enter;
        }

        public String getButtonName() {
            return buttonName;
        }

        public String getContent() {
            return content;
        }

        public Long getCountdown() {
            return countdown;
        }

        public boolean isAllow() {
            return allow;
        }

        public boolean isNeedCheck() {
            return needCheck;
        }

        @Override
        public boolean isSuccess(int i, JSONObject json) {
            return new JsonValidator()
                    .addEquals(200, "code")
                    .check(json);
        }

        @Override
        public void parse(JSONObject data) {
            // Missing flags default to false, which sends handleCheckResult down the intercept
            // path.
            allow = data.optBoolean("allow", false);
            needCheck = data.optBoolean("need_check", false);

            // Only a JSON object under config is read; any other type leaves the button fields and
            // content null.
            Object opt = data.opt("config");
            if(opt instanceof JSONObject) {
                JSONObject jsConfig = (JSONObject) opt;

                JSONArray buttons = jsConfig.optJSONArray("buttons");
                if(buttons != null) {
                    // Only the first button is used; an empty array leaves the button fields null.
                    JSONObject button = buttons.optJSONObject(0);
                    if(button != null) {
                        buttonName = button.optString("name");
                        buttonFunc = button.optString("func");
                        enter = button.optJSONObject("enter");
                    }
                }

                content = jsConfig.optString("content");
            }

            // countdown stays null when the key is absent, so no recheck is scheduled. For
            // example, "countdown":30 gives the Long 30.
            if(data.has("countdown")) {
                countdown = data.optLong("countdown");
            }
        }
    }

}
