/*
 * Shows the help dialog for screen recording and keeps a per-uid flag that marks the user's first
 * entry. showHelp builds the dialog with one button. That button and the close icon both dismiss
 * it and call consumeFirstEnter(true), which clears the stored flag and reports whether it was
 * still set. As a result, the record menu opens after the help only on the first entry. In
 * landscape the help's scroll area is capped in height.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.storage.PrefUtil;

class HelpDialog extends BaseDialog {
    public HelpDialog(final Activity activity, AbsDialog.Builder builder) {
        // The help layout is passed in as the dialog's message content. The owner activity is kept
        // so that the close icon in initViews can reopen the menu from it.
        super(activity, builder.setMessage(ResUtils.getLayoutId("m4399_record_help_dialog")));
        setOwnerActivity(activity);
    }

    static void showHelp(final Activity activity) {
        AbsDialog.Builder dia = new AbsDialog.Builder()
                .setTitle3(ResUtils.getStringId("m4399_record_menu_introduce_title"))
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304"))
                .setNegativeButton(ResUtils.getStringId("m4399_record_menu_introduce_btn"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (consumeFirstEnter(true)) {
                            RecordMenu.MenuDialog.showMenu(activity);
                        }
                    }
                });

        new HelpDialog(activity, dia).show();
    }

    /**
     * Returns the stored flag as it was before any change, which is true when the key was never
     * written. With consume true it also writes false, so the first consuming call returns true
     * and later ones return false. With consume false it only peeks.
     */
    static boolean consumeFirstEnter(boolean consume) {
        String key = "key_first_enter_" +
                SdkProvider.getInstance().getUser().uid;
        boolean first = PrefUtil.getBoolean(key, true);
        if (first && consume) {
            PrefUtil.putBoolean(key, false);
        }

        return first;
    }

    @Override
    protected void initViews() {
        super.initViews();

        setClickListener(ResUtils.getId("m4399_ope_id_iv_close"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();

                        if (consumeFirstEnter(true)) {
                            RecordMenu.MenuDialog.showMenu(getOwnerActivity());
                        }
                    }
                });
    }

    @Override
    protected void initData() {
        ScrollView scrollView = findViewById(ResUtils.getId("m4399_record_help_scroll"));
        // The cast requires the scroll view's parent to be a FrameLayout. In portrait the params
        // are set back unchanged.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        if (SdkHolder.getInstance().getConfig().isLandscape()) {
            // Cap the height of the help content
            lp.height = ResUtils.dipToPx(154.0F);
        }
        scrollView.setLayoutParams(lp);
    }
}
