/*
 * Leads the user to the recording permission screen. On the first call for a user uid,
 * showPermissionDialog shows a dialog listing the audio and video items from permissionItems. Its
 * acknowledge button opens the permission page, and its close icon goes back to the record menu.
 * Every later call skips the dialog and opens the permission page at once. The page is
 * OperateActivity hosting PermissionFragment with a translucent theme.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ActivityHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.storage.PrefUtil;

class PermissionGuide {
    // {title, desc, icon}
    static final int[][] permissionItems = {
            {ResUtils.getStringId("m4399_record_permission_audio_title"),
                    ResUtils.getStringId("m4399_record_permission_audio_desc"),
                    ResUtils.getDrawableId("m4399_record_permission_audio")},
            {ResUtils.getStringId("m4399_record_permission_video_title"),
                    ResUtils.getStringId("m4399_record_permission_video_desc"),
                    ResUtils.getDrawableId("m4399_record_permission_video")}
    };


    /**
     * Reads and clears the per-uid flag in one step, so the dialog appears once even if it is
     * closed without acknowledging. The first call returns true and every later call returns
     * false.
     */
    private boolean isFirstEnterPermission() {
        String key = "key_first_enter_permission_" +
                SdkProvider.getInstance().getUser().uid;
        boolean enter = PrefUtil.getBoolean(key, true);
        if (enter) {
            PrefUtil.putBoolean(key, false);
        }

        return enter;
    }

    private void startPermissionPage(Activity activity) {
        // ActivityHelper.prepare runs with the calling activity before the launch.
        ActivityHelper.prepare(activity);

        Intent intent = new Intent(activity, OperateActivity.class);
        // The theme's style id and the entry fragment's class name are passed as extras under
        // these string keys.
        intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME", ResUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent"));
        intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", PermissionFragment.class.getName());
        activity.startActivity(intent);
    }

    /**
     * Inflates one permission row and appends it to section, then fills in its title, description
     * and icon from item. Indexes 0, 1 and 2 follow the {title, desc, icon} order of
     * permissionItems. clickable sets whether the row takes clicks, and the row is returned.
     */
    View addPermissionItem(LinearLayout section, int[] item, boolean clickable) {
        View body = Support.inflateView(ResUtils.getLayoutId("m4399_record_permission_item"));
        section.addView(body);

        ((TextView) body.findViewById(ResUtils.getId("m4399_record_id_micro_title"))).setText(item[0]);
        ((TextView) body.findViewById(ResUtils.getId("m4399_record_id_micro_desc"))).setText(item[1]);
        ((ImageView) body.findViewById(ResUtils.getId("m4399_record_permission_iv_icon"))).setImageResource(item[2]);
        body.setClickable(clickable);
        return body;
    }

    void showPermissionDialog(final Activity activity) {
        if (isFirstEnterPermission()) {
            new BaseDialog(activity, new AbsDialog.Builder().setTitle3(ResUtils.getStringId("m4399_record_permission_open_title"))
                    .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304"))
                    .setMessage(ResUtils.getLayoutId("m4399_record_permission_set_dialog"))
                    .setNegativeButton(ResUtils.getStringId("m4399_record_suspension_pop_known"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startPermissionPage(activity);
                                }
                            })) {
                @Override
                protected void initData() {
                    // One row is added per entry of permissionItems, in array order: audio first,
                    // then video. Rows are passed false, so they take no clicks.
                    LinearLayout layoutContainPermissionDesc =
                            (LinearLayout) findViewById(ResUtils.getId("m4399_record_permission_item"));
                    for (int[] item : permissionItems) {
                        addPermissionItem(layoutContainPermissionDesc, item, false);
                    }

                    setClickListener(ResUtils.getId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            // Closing goes back to the record menu on the current top activity,
                            // not on the activity passed in.
                            RecordMenu.showRecordMenu(SdkProvider.getInstance().getTopActivity());
                        }
                    });
                }
            }.show();
        } else {
            startPermissionPage(activity);
        }
    }
}
