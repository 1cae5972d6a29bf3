/*
 * Turns a server-sent action description into a UI effect on an Activity: launching another app by
 * intent, opening an in-app or external web page, showing a dialog or toast, or downloading an
 * APK. ActionInfo parses the response, and launch or startWithInfo store it in static state and
 * pass its type and arguments to dispatchAction, which switches on the type on the UI thread. When
 * an intent cannot be used, fillIntent re-dispatches the fallback type and arguments. Download
 * actions go through openDownload, an optional redirect lookup by ResolveTask, then downloadApk
 * and one of two confirmation dialogs.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.LoadingDialog;
import cn.m4399.operate.support.log.Logger;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.m6.download.DownloadHandler;
import cn.m4399.operate.m6.download.DownloadTask;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionHandler {
    static Logger logger = LoggerFactory.getLogger("Action");

    /**
     * Trace read from the extras of the last app or box action; reportAction and showTraceDialog
     * use it when the action data carries no trace of its own.
     */
    private static String externalTrace;
    /**
     * Code for the last dispatched branch: 31 intent started, 32 in-app page, 33 external link, 34
     * download, 35 popup, 36 toast. It is shared by every dispatch and returned by launch.
     */
    private static int resultCode;
    /**
     * Action currently being handled; dispatchAction reads its result JSON for statistics, and
     * fillIntent reads its fallback type and arguments.
     */
    private static ActionInfo actionInfo;
    /**
     * Set when the last app or box intent could not be used; while it is true, openDownload
     * downloads even when Checks.isGameCenterInstalled reports true.
     */
    private static boolean intentUnsupported;
    private static boolean yunRuntime;
    /**
     * True for startWithInfo and false for launch; it decides how a download action without data
     * is handled and which address downloadApk uses.
     */
    private static boolean fromHost;

    /**
     * Only the exact value "yun" sets the flag; a missing key reads as an empty string and clears
     * it.
     */
    public static void applyRuntime(JSONObject result) {
        String runtime = result.optString("runtime");
        yunRuntime = "yun".equals(runtime);
    }

    /**
     * Records the action before the alive check, so the static state changes even when the
     * activity is gone and nothing is dispatched. Otherwise it loads the label index on the UI
     * thread and dispatches once the loader answers, whatever that result holds.
     */
    public static void startWithInfo(final Activity activity, ActionInfo info) {
        actionInfo = info;
        fromHost = true;

        if (!Checks.isActivityAlive(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LabelIndexLoader.load(new ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(Result<JSONObject> result) {
                        ActionHandler.dispatchAction(activity, new Intent(), actionInfo.actionType, actionInfo.actionArgs);
                    }
                });
            }
        });
    }

    /**
     * Dispatches at once with a fresh intent and returns the value resultCode holds when
     * dispatchAction returns.
     */
    public static int launch(final Activity activity, ActionInfo info) {
        actionInfo = info;
        fromHost = false;

        Intent intent = new Intent();
        return dispatchAction(activity, intent, actionInfo.actionType, actionInfo.actionArgs);
    }

    private static int dispatchAction(final Activity activity, final Intent intent,
                                      final String actionType, final JSONObject data) {
        final String resultJson = actionInfo.resultJson;
        // Activity.runOnUiThread runs the block inline only when it is called on the UI thread;
        // from another thread the block is posted, and the value returned below is whatever
        // resultCode held at that moment.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                switch (actionType) {
                    case "box":
                    case "app":
                        // No code is set here; startIntent sets 31 on success, and a fallback
                        // dispatch sets its own code.
                        fillIntent(activity, intent, data, actionType);
                        break;
                    case "inner_link":
                        resultCode = 32;
                        openHtml(activity, data);
                        StatHelper.report(46, resultJson);
                        reportAction(actionType, data);
                        break;
                    case "outer_link":
                        resultCode = 33;
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(data.optString("url")));
                        activity.startActivity(intent);
                        StatHelper.report(47, resultJson);
                        reportAction(actionType, data);
                        break;
                    case "popup":
                        resultCode = 35;
                        showPromptDialog(activity, data);
                        StatHelper.report(49, resultJson);
                        reportAction(actionType, data);
                        break;
                    case "toast":
                        resultCode = 36;
                        ActivityUtils.showToast(data.optString("prompt"));
                        StatHelper.report(50, resultJson);
                        reportAction(actionType, data);
                        break;
                    case "download":
                        resultCode = 34;
                        // With host entry and no arguments, the download data comes from the label
                        // index loaded now, counts as not delayed, and is reported without result
                        // JSON. Otherwise the given data is used directly and counts as delayed.
                        if (fromHost && data == null) {
                            LabelIndexLoader.load(new ResultCallback<JSONObject>() {
                                @Override
                                public void onResult(Result<JSONObject> result) {
                                    openDownload(activity, result.getData(), false);
                                    StatHelper.report(48);
                                }
                            });
                        } else {
                            openDownload(activity, data, true);
                            StatHelper.report(48, resultJson);
                            reportAction(actionType, data);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        return resultCode;
    }

    /**
     * Shows the already-installed toast and stops only when that check passes and the last intent
     * was usable. An address containing ".apk" is downloaded directly; any other address is first
     * resolved off the UI thread behind a loading dialog, which ResolveCallback closes before
     * calling downloadApk.
     */
    private static void openDownload(Activity activity, JSONObject data, boolean isDelayedAction) {
        if (Checks.isGameCenterInstalled() && !intentUnsupported) {
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_install_already"));
        } else {
            String url = data.optString("url");

            if (url.contains(".apk")) {
                downloadApk(activity, data, isDelayedAction);
            } else {
                LoadingDialog progressDialog = new LoadingDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
                progressDialog.show();

                new Thread(new ResolveTask(url, data, activity, progressDialog, isDelayedAction)).start();
            }
        }
    }

    /**
     * Builds the intent from the action's fields and starts it on the provider's top activity when
     * allowed. Otherwise it marks intents unsupported and dispatches the fallback action with a
     * new empty intent, so the fallback's own code and reports apply.
     */
    private static void fillIntent(Activity activity, Intent intent, JSONObject data,
                                   String actionType) {
        intent.setAction(data.optString("action"));
        if (!TextUtils.isEmpty(data.optString("package"))) {
            intent.setPackage(data.optString("package"));
        }

        String uriData = data.optString("uri_data");
        if (!TextUtils.isEmpty(uriData)) intent.setData(Uri.parse(uriData));

        JSONObject extra = data.optJSONObject("extra");
        if (extra != null) {
            for (Iterator<String> iter = extra.keys(); iter.hasNext(); ) {
                String key = iter.next();

                // Integers and booleans keep their type; every other value, including longs,
                // doubles and nested objects, is put in its string form.
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
            // Default external trace
            externalTrace = extra.optString("intent_external_trace");
        }

        String boxVersion = "";
        // Box launches carry the user's id, token and SDK name, and need the installed version for
        // comparison with the action's minimum.
        if ("box".equals(actionType)) {
            intent.putExtra("uid", provider().getUser().uid);
            intent.putExtra("access_token", provider().getUser().accessToken);
            intent.putExtra("client_id", provider().getConfig().sdkInfo.sdkName);
            boxVersion = AppUtils.getGameCenterVersionName();
        }

        // Example: installed version "5.3" with min_box_version "5.2.1" makes compareVersion
        // return 1, so the intent starts. An empty installed version always falls back, while an
        // app action only needs a resolvable intent.
        if (Checks.canResolveIntent(intent) && (!"box".equals(actionType) ||
                (!TextUtils.isEmpty(boxVersion) && (compareVersion(boxVersion, data.optString("min_box_version")) >= 0)))) {
            intentUnsupported = false;
            logger.debug("use intent {0}", intent);
            startIntent(provider().getTopActivity(), intent);
            reportAction(actionType, extra);
        } else {
            logger.info("intent is not supported");
            intentUnsupported = true;
            Intent fallback = new Intent();
            dispatchAction(activity, fallback, actionInfo.fallbackType, actionInfo.fallbackArgs);
        }
    }

    /**
     * fillIntent passes the provider's top activity here, which may differ from the dispatching
     * one. A dead or null activity is only logged and leaves resultCode unchanged; any exception
     * from starting the activity is logged and sent through ErrorReporter.
     */
    private static void startIntent(Activity activity, Intent intent) {
        try {
            if (Checks.isActivityAlive(activity)) {
                resultCode = 31;
                activity.startActivity(intent);
                Support.Options options = Support.getOptions();
                // Called right after startActivity, as Android requires for the enter and exit
                // animations to apply to this transition.
                activity.overridePendingTransition(options.launchAnim, options.exitAnim);
                StatHelper.report(45, actionInfo.resultJson);
            } else if (null != activity) {
                logger.warn("use Intent Failed, activity {0} invalid", activity.getClass().getName());
            } else {
                logger.warn("use Intent Failed, null activity");
            }
        } catch (Exception e) {
            logger.warn("action launch app failed {0}", e.getMessage());
            e.printStackTrace();
            new ErrorReporter().action("operate.action.launch_app").intent(intent)
                    .error(e).entry(activity.getClass().getSimpleName()).report();
        }
    }

    /**
     * Compares dot-separated numeric versions, returning 1, 0 or -1. Equal strings give 0, and an
     * empty second argument gives 1 before any parsing. Parts are compared in order up to the
     * shorter length and the first difference decides, so "2.10" against "2.9" gives 1. A
     * non-numeric part throws NumberFormatException.
     */
    public static int compareVersion(String one, String another) {
        if (one.equals(another)) {
            return 0;
        }

        if (TextUtils.isEmpty(another)) {
            return 1;
        }

        String[] oneSplits = one.split("\\.");
        String[] anotherSplits = another.split("\\.");

        int count = Math.min(oneSplits.length, anotherSplits.length);
        int diff = 0;
        int i = 0;

        for (; i < count; i++) {
            diff = Integer.parseInt(oneSplits[i]) - Integer.parseInt(anotherSplits[i]);
            if (diff != 0) {
                break;
            }
        }

        if (diff != 0) {
            return diff > 0 ? 1 : -1;
        } else {
            // When the common parts are equal, any non-zero extra part makes its side newer, so
            // "1.2.0" equals "1.2" while "1.2.1" is newer than "1.2".
            for (int j = i; j < oneSplits.length; j++) {
                if (Integer.parseInt(oneSplits[j]) > 0) {
                    return 1;
                }
            }

            for (; i < anotherSplits.length; i++) {
                if (Integer.parseInt(anotherSplits[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        }
    }

    /**
     * Maps an action type to the string resource that names it in reports; app, box and any
     * unknown type share the box label.
     */
    private static int actionReportLabel(String type) {
        switch (type) {
            case "inner_link":
                return ResUtils.getStringId("m4399_ope_action_report_inner_link");
            case "outer_link":
                return ResUtils.getStringId("m4399_ope_action_report_outer_link");
            case "popup":
                return ResUtils.getStringId("m4399_ope_action_report_popup");
            case "toast":
                return ResUtils.getStringId("m4399_ope_action_report_toast");
            case "download":
                return ResUtils.getStringId("m4399_ope_action_report_download");
            case "app":
            case "box":
            default:
                return ResUtils.getStringId("m4399_ope_action_report_box");
        }
    }

    private static void openHtml(Activity activity, JSONObject data) {
        HtmlFragment.builder().setTitle(data.optString("title")).setUrl(data.optString("url"))
                .start(activity, OperateActivity.class);
    }

    /**
     * A popup is the confirm dialog with no download task, so its positive button only closes it.
     */
    private static void showPromptDialog(final Activity activity, JSONObject data) {
        showConfirmDialog(activity, null, data);
    }

    /**
     * Title and button texts come from the data, and the prompt is rendered as HTML. With a task,
     * the positive button starts the download and shows a running toast.
     */
    private static void showConfirmDialog(final Activity activity,
                                          final DownloadTask task,
                                          final JSONObject data) {
        (new AppDialog(activity,
                new AbsDialog.Builder().setCancelable(true).setTitle(data.optString("title"))
                        .setNegativeButton(data.optString("negative_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                        .setPositiveButton(data.optString("positive_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();

                                        if (null != task) {
                                            task.start();
                                            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_running"));
                                        }
                                    }
                                }),
                Html.fromHtml(data.optString("prompt")))).show();
    }

    /**
     * Sends one statistics event of type 199 with the action label, trace and location; null data
     * sends nothing. The trace in the data takes priority, and the stored external trace is used
     * when it is empty.
     */
    private static void reportAction(String actionType, JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            String trace = data.optString("intent_external_trace");
            String traceApp = TextUtils.isEmpty(trace) ? externalTrace : trace;
            JSONObject params = new JSONObject()
                    .put("type", ResUtils.getString(actionReportLabel(actionType)))
                    .put("intent_external_trace", traceApp)
                    .put("location", data.optString("location"));
            StatHelper.report(199, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the download task for the chosen address and acts on its status once the task is
     * ready. The address is the cached label config's url when the action came from the host and
     * that url is set; otherwise it is the data's url.
     */
    static void downloadApk(Activity activity, JSONObject data, boolean isDelayedAction) {
        new DownloadHandler() {
            @Override
            protected void onTaskReady(DownloadTask task) {
                // 0: already installed, 2: running, 8: finished
                switch (getTaskFor(task.getUrl()).getStatus()) {
                    case 0:
                        ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_install_already"));
                        break;
                    case 8:
                        if (AppUtils.installApk(getTaskFor(task.getUrl()).getFilePath())) {
                            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_success"));
                        } else {
                            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_open_file"));
                        }
                        break;
                    case 2:
                        ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_running"));
                        break;
                    default:
                        // A package other than the hard-coded default gets the plain confirm
                        // dialog; the default package, or no package key at all, gets the trace
                        // dialog, which reports its buttons.
                        if (!data.optString("package", "com.m4399.gamecenter")
                                .equals("com.m4399.gamecenter")) {
                            showConfirmDialog(activity, task, data);
                        } else {
                            showTraceDialog(activity, task, data, isDelayedAction);
                        }
                        break;
                }
            }
        }.startDownload(DownloadHandler.getTaskFor(fromHost && !TextUtils.isEmpty(LabelIndexLoader.cachedLabelConfig.optString("url"))
                ? LabelIndexLoader.cachedLabelConfig.optString("url") : data.optString("url")).getUrl());
    }

    /**
     * Download prompt that reports each choice with the trace: closing sends 197, and confirming
     * sends 198 for delayed actions or 196 otherwise.
     */
    private static void showTraceDialog(final Activity activity, final DownloadTask task,
                                        final JSONObject data,
                                        final boolean isDelayedAction) {

        // The trace is fixed when the dialog is built, so a later change to externalTrace does not
        // alter what its buttons report.
        final String trace = TextUtils.isEmpty(data.optString("intent_external_trace"))
                ? externalTrace : data.optString("intent_external_trace");

        (new DownloadDialog(activity,
                new AbsDialog.Builder().setTitle(data.optString("title"))
                        .setNegativeButton(data.optString("negative_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();

                                        DownloadDialog.reportTrace(197, trace);
                                    }
                                })
                        .setPositiveButton(data.optString("positive_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();

                                        if (null != task) {
                                            task.start();
                                            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_running"));
                                        }

                                        DownloadDialog.reportTrace(isDelayedAction ? 198 : 196, trace);
                                    }
                                }),
                data.optString("prompt"))).show();
    }

    private static SdkProvider provider() {
        return SdkProvider.getInstance();
    }

    /**
     * Response parser for one action; ActionHandler reads its fields directly.
     */
    public static class ActionInfo implements ResponseParser {
        String key;
        String actionType;
        String fallbackType;
        JSONObject actionArgs;
        JSONObject fallbackArgs;
        String resultJson;

        @Override
        public boolean isSuccess(int statusCode, JSONObject response) {
            // Success needs code 200 and a non-null result member; a missing result counts as
            // null.
            return response.optInt("code") == 200 && !response.isNull("result");
        }

        @Override
        public void parse(JSONObject result) {
            // Keeps the whole result wrapped as {"result": ...} for statistics; missing string
            // fields read as empty strings and missing argument objects as null.
            JSONObject json = new JSONObject();
            try {
                json.put("result", result);
            } catch (Exception e) {
                e.printStackTrace();
            }

            resultJson = json.toString();
            key = result.optString("key");
            actionType = result.optString("action_type");
            fallbackType = result.optString("fallback_type");
            actionArgs = result.optJSONObject("action_args");
            fallbackArgs = result.optJSONObject("fallback_args");
        }
    }
}
