/*
 * Builds a one-button dialog. Its title is the lint config's header and its body lists every
 * issue; confirm only dismisses it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.util.ResUtils;

import java.util.List;

/**
 * Lists the packaging issues SdkLint found, each with its anchor and description.
 */
class LintDialog extends AppDialog {
    LintDialog(Activity activity, List<SdkLint.Issue> issues, AppConfig2.LintConfig config) {
        super(activity, new AbsDialog.Builder().setTitle2(config.header)
                .setPositiveButton(ResUtils.getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }), text(issues, config));
    }

    private static String text(List<SdkLint.Issue> issues, AppConfig2.LintConfig config) {
        StringBuilder text = new StringBuilder();
        for (SdkLint.Issue issue : issues) {
            // A newline goes only between entries. Issues A and B give "A (x)\ndescA\nB
            // (y)\ndescB", where x and y are what Issue.anchored returns for the module name. An
            // empty list gives an empty body.
            text.append(text.length() == 0 ? "" : "\n").append(issue.name).append(" (")
                    .append(issue.anchored(config.moduleName)).append(")\n").append(issue.desc);
        }
        return text.toString();
    }
}
