/*
 * Checks an app's setup against what the SDK needs (debug flag, file provider, resizable
 * activities, declared activities and services, permissions and assets) and collects each failure
 * as an Issue in one IssueReport. runChecks runs the seven checks in a fixed order; reportIssues
 * then shows a dialog if configured, sends the issues through ErrorReporter and logs a text
 * report. A bit mask read from a file in the app data directory can force chosen checks to report
 * their issue without inspecting the app, each check owning one bit. Checks return true on a pass
 * and the false from addIssue otherwise; runChecks ignores these values.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.io.FileUtils;

public class SdkLint {
    final PackageManager packageManager;
    final String packageName;
    /**
     * The app's target level, not the device's; FileProviderCheck and PermissionsCheck compare
     * against it.
     */
    final int targetSdkVersion;
    final boolean debuggable;
    /**
     * Bits 1, 2, 4, 8, 16, 32 and 64 force the debuggable, file provider, size mode, activities,
     * services, permissions and assets checks respectively.
     */
    final int mask;
    /**
     * Supplies showDialog, header and moduleName for reporting.
     */
    final AppConfig2.LintConfig config;
    final IssueReport output;

    public SdkLint(Context cxt, boolean debuggable, AppConfig2.LintConfig config) {
        this.packageManager = cxt.getPackageManager();
        this.packageName = cxt.getPackageName();
        this.targetSdkVersion = cxt.getApplicationInfo().targetSdkVersion;
        this.debuggable = debuggable;
        this.mask = loadMockFlag();
        this.config = config;
        this.output = new IssueReport();
    }

    /**
     * Reads sdk_lint_flag from the data directory as a base-2 string: "101" becomes 5, which turns
     * on bits 1 and 4. A missing or empty file, or text that is not binary, gives 0, so no check
     * is forced.
     */
    private int loadMockFlag() {
        String red = FileUtils.readText(Support.getContext().getApplicationInfo().dataDir + "/sdk_lint_flag");
        try {
            if (!TextUtils.isEmpty(red)) {
                Logger2.logDebugFormatted("sdk lint mock flag red: %s", red);
                return Integer.parseInt(red.trim(), 2);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private boolean hasFlag(int mask) {
        // Every bit of the argument must be set; with mask 5, hasFlag(4) is true and hasFlag(2) is
        // false.
        return (this.mask & mask) == mask;
    }

    void runChecks(Activity activity) {
        long timestamp = System.currentTimeMillis();
        Logger2.logDebugFormatted("Start of SdkLint: %s", this);

        // This order fixes the order of issues in the dialog, the JSON and the logged report.
        List<Check> checks = new ArrayList<>();
        checks.add(new DebuggableCheck());
        checks.add(new FileProviderCheck());
        checks.add(new ActivitySizeModeCheck());
        checks.add(new ActivitiesCheck());
        checks.add(new ServicesCheck());
        checks.add(new PermissionsCheck());
        checks.add(new AssetsCheck());
        for (Check check : checks) {
            check.check();
        }
        reportIssues(activity);
        Logger2.logDebugFormatted("End of SdkLint, consumed(ms): %s",
                System.currentTimeMillis() - timestamp);
    }

    void reportIssues(Activity activity) {
        // Nothing is shown, reported or logged when every check passed.
        if (output.issues.size() > 0) {
            if (config.showDialog) {
                new LintDialog(activity, output.issues, config).show();
            }
            // The reported JSON omits suggestions; the logged text below includes them.
            new ErrorReporter().action("init.check").put("issues", output.toJson()).report();
            Logger2.logAlwaysFormatted("SDK Lint Result: %s", output.toReport(config));
        }
    }

    @Override
    public String toString() {
        return "SdkLint{" +
                "pkgName='" + packageName + '\'' +
                ", targetSdkVersion=" + targetSdkVersion +
                ", debuggable=" + debuggable +
                ", mask=" + mask +
                ", output=" + output +
                '}';
    }

    /**
     * A passing check returns true; a failing one returns the false from addIssue.
     */
    private interface Check {
        boolean check();
    }

    static class Issue {
        String anchor;
        String name;
        String desc;
        /**
         * Each suggestion is appended as a new tab-indented line, so they print as one block under
         * the description.
         */
        private final StringBuilder suggestions = new StringBuilder();

        /**
         * Both texts come from string resource ids; name is formatted with no arguments and desc
         * with args.
         */
        Issue(String anchor, int name, int desc, Object... args) {
            this.anchor = anchor;
            this.name = format(name);
            this.desc = format(desc, args);
        }

        private String format(int src, Object... args) {
            return ResUtils.getFormattedString(src, args);
        }

        Issue addSuggestions(Iterable<? extends CharSequence> suggestions) {
            for (CharSequence classname : suggestions) {
                this.suggestions.append("\n\t").append(classname);
            }
            return this;
        }

        Issue addSuggestions(String[] suggestions) {
            for (String classname : suggestions) {
                this.suggestions.append("\n\t").append(classname);
            }
            return this;
        }

        /**
         * With module "core" and anchor "assets_required" this gives "core#assets_required".
         */
        String anchored(String moduleName) {
            return moduleName + '#' + anchor;
        }
    }

    static class IssueReport {
        List<Issue> issues = new ArrayList<>();

        /**
         * Builds one object of anchor, name and desc per issue, in list order. If any put throws,
         * the result is "{}", an empty object rather than an array.
         */
        String toJson() {
            try {
                JSONArray jsonIssues = new JSONArray();
                for (int i = 0; i < issues.size(); i++) {
                    Issue thisOne = issues.get(i);
                    JSONObject issue = new JSONObject();
                    issue.put("anchor", thisOne.anchor);
                    issue.put("name", thisOne.name);
                    issue.put("desc", thisOne.desc);

                    jsonIssues.put(i, issue);
                }
                return jsonIssues.toString();
            } catch (Exception ignored) {
            }
            return "{}";
        }

        String toReport(AppConfig2.LintConfig config) {
            // Starts with config.header, and each issue adds "\nname: module#anchor\n\tdesc"
            // followed by its suggestion lines, if it has any.
            StringBuilder messages = new StringBuilder(config.header);

            for (int i = 0; i < issues.size(); i++) {
                Issue thisOne = issues.get(i);
                messages.append("\n").append(thisOne.name)
                        .append(": ").append(thisOne.anchored(config.moduleName))
                        .append("\n\t").append(thisOne.desc);
                if (thisOne.suggestions.length() != 0) {
                    messages.append(thisOne.suggestions);
                }
            }
            return messages.toString();
        }

        /**
         * Always returns false, which the checks pass on as their failure result.
         */
        boolean addIssue(Issue issue) {
            issues.add(issue);
            return false;
        }
    }

    private class AssetsCheck implements SdkLint.Check {
        // The assets which must exist in the apk package.
        private final String[] assetNames = {
                "m4399_ope_fab_hide_animation.gif", "models/face-tracker-v001/yt_model_config.ini"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue("assets_required",
                    ResUtils.getStringId("m4399_ope_init_issue_assets_required_subject"),
                    ResUtils.getStringId("m4399_ope_init_issue_assets_required_desc")
            );

            // Flag 64 reports every listed asset as missing without looking at the package.
            if (hasFlag(64)) {
                return output.addIssue(issue.addSuggestions(assetNames));
            }

            // Only the assets that PackageUtils reports as missing become suggestions.
            List<String> missings = PackageUtils.missingAssets(assetNames);
            if (missings.size() > 0) {
                return output.addIssue(issue.addSuggestions(missings));
            } else {
                return true;
            }
        }
    }

    private class PermissionsCheck implements SdkLint.Check {
        private final String[] permissionNames = {
                // Basic permissions
                "android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.CHANGE_NETWORK_STATE",
                "android.permission.CHANGE_WIFI_STATE",

                "android.permission.GET_TASKS"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue("permissions_required",
                    ResUtils.getStringId("m4399_ope_init_issue_permission_required_subject"),
                    ResUtils.getStringId("m4399_ope_init_issue_permission_required_desc")
            );

            // Flag 32 reports every basic permission without reading the granted list.
            if (hasFlag(32)) {
                return output.addIssue(issue.addSuggestions(permissionNames));
            }

            List<String> permissions = new ArrayList<>();
            List<String> granted = PackageUtils.grantedPermissions(packageManager, packageName);
            for (String permission : permissionNames) {
                // Each basic permission absent from the granted list becomes a suggestion.
                if (!granted.contains(permission)) {
                    permissions.add(permission);
                }
            }

            // For api 26 and above, we need to check REQUEST_INSTALL_PACKAGES permission.
            if (targetSdkVersion >= Build.VERSION_CODES.O &&
                    !granted.contains("android.permission.REQUEST_INSTALL_PACKAGES")) {
                permissions.add("android.permission.REQUEST_INSTALL_PACKAGES");
            }
            // For targetSdkVersion below 33, READ_EXTERNAL_STORAGE is required.
            if (targetSdkVersion < Build.VERSION_CODES.TIRAMISU &&
                    !granted.contains("android.permission.READ_EXTERNAL_STORAGE")) {
                permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            }

            // With targetSdkVersion 30 both conditional permissions are checked; with 34 only the
            // install permission is.
            if (permissions.size() > 0) {
                return output.addIssue(issue.addSuggestions(permissions));
            } else {
                return true;
            }
        }
    }

    private class ServicesCheck implements SdkLint.Check {
        // Key services requiring declaration.
        private final String[] serviceNames = {
                "cn.m4399.operate.video.record.container.RecordService"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue("services_required",
                    ResUtils.getStringId("m4399_ope_init_issue_service_required_subject"),
                    ResUtils.getStringId("m4399_ope_init_issue_service_required_desc")
            );

            // Flag 16 reports the listed service without querying the package manager.
            if (hasFlag(16)) {
                return output.addIssue(issue.addSuggestions(serviceNames));
            }

            List<String> services = PackageUtils.missingServices(packageManager,
                    packageName, serviceNames);
            // Only services that PackageUtils reports as undeclared are suggested.
            if (services.size() != 0) {
                return output.addIssue(issue.addSuggestions(services));
            } else {
                return true;
            }
        }
    }

    private class ActivitiesCheck implements SdkLint.Check {
        // Key activities requiring declaration.
        private final String[] activityNames = {
                "cn.m4399.operate.component.OperateActivity",
                "cn.m4399.operate.recharge.RechargeActivity",

                // For recharge
                "com.alipay.sdk.app.H5PayActivity",

                // For one-key login
                "cn.com.chinatelecom.account.sdk.ui.AuthActivity",
                "cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity",
                "cn.m4399.operate.account.onekey.unicom.CuLoginActivity",
                "cn.m4399.operate.account.onekey.unicom.CuPrivacyContentActivity",
                "com.cmic.gen.sdk.view.GenLoginAuthActivity",

                // For verification
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceGuideActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceProtocalActivity"

        };

        @Override
        public boolean check() {
            Issue issue = new Issue("activities_required",
                    ResUtils.getStringId("m4399_ope_init_issue_activity_required_subject"),
                    ResUtils.getStringId("m4399_ope_init_issue_activity_required_desc")
            );

            // Flag 8 reports every listed activity without querying the package manager.
            if (hasFlag(8)) {
                return output.addIssue(issue.addSuggestions(activityNames));
            }

            List<String> activities = PackageUtils.missingActivities(packageManager,
                    packageName, activityNames);
            // Only activities that PackageUtils reports as undeclared are suggested.
            if (activities.size() != 0) {
                return output.addIssue(issue.addSuggestions(activities));
            } else {
                return true;
            }
        }
    }

    private class ActivitySizeModeCheck implements SdkLint.Check {
        @Override
        public boolean check() {
            Issue issue = new Issue("activity_size_mode",
                    ResUtils.getStringId("m4399_ope_init_issue_activity_size_mode_subject"),
                    ResUtils.getStringId("m4399_ope_init_issue_activity_size_mode_desc")
            );

            // Flag 4 reports the issue without checking the manifest.
            if (hasFlag(4)) {
                return output.addIssue(issue);
            }
            // API level 24 and above
            if (DeviceUtils.sdkInt < Build.VERSION_CODES.N ||
                    PackageUtils.isSizeModeSupported(packageManager, packageName)) {
                // The test uses the device level (DeviceUtils.sdkInt), so devices below API 24
                // pass whatever the manifest says.
                return true;
            } else {
                return output.addIssue(issue);
            }
        }
    }

    private class FileProviderCheck implements SdkLint.Check {
        @Override
        public boolean check() {
            // The expected authority is the package name plus ".operate.FileProvider", so
            // "com.example.game" gives "com.example.game.operate.FileProvider"; it becomes the
            // second format argument after the provider class name.
            String anchor = packageName + ".operate.FileProvider";
            Issue issue = new Issue("file_provider",
                    ResUtils.getStringId("m4399_ope_init_issue_file_provider_subject"),
                    ResUtils.getStringId("m4399_ope_init_issue_file_provider_desc"),
                    "cn.m4399.operate.OpeFileProvider",
                    anchor
            );

            if (hasFlag(2)) {
                return output.addIssue(issue);
            }
            // API level 24 and above
            if (targetSdkVersion < Build.VERSION_CODES.N ||
                    PackageUtils.hasFileProvider(packageManager, packageName)) {
                // Unlike the size-mode check, this one compares targetSdkVersion with 24, so apps
                // targeting a lower level pass.
                return true;
            } else {
                return output.addIssue(issue);
            }
        }
    }

    private class DebuggableCheck implements SdkLint.Check {

        @Override
        public boolean check() {
            // Reports when the app is debuggable or flag 1 is set; otherwise it passes without
            // creating an Issue.
            if (!debuggable && !hasFlag(1)) {
                return true;
            }

            return output.addIssue(new Issue("debuggable_flag",
                    ResUtils.getStringId("m4399_ope_init_issue_debug_state_subject"),
                    ResUtils.getStringId("m4399_ope_init_issue_debug_state_desc")));
        }
    }
}
