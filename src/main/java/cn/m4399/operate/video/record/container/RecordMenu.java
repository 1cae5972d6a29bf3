/*
 * Drives the screen-recording menu. showRecordMenu sets the recorder state to 1 and then peeks at
 * the first-entry flag. A first-time user sees the help dialog, whose closing opens this menu;
 * other users see the menu directly. MenuDialog shows the number of existing recorded videos and
 * the chosen duration, and routes its items to help, quit, edit recording, plain recording, the
 * video list and settings. Before a child dialog opens it clears its own dim, and each time it
 * regains window focus it rebuilds its views, which restores the dim and refreshes the count and
 * duration.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.v7.share.VideoRecord;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.video.record.sus.SuspensionController;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

class RecordMenu {
    /**
     * Shows the help dialog on the first entry, otherwise the record menu.
     *
     * @param activity Activity from
     */
    static void showRecordMenu(Activity activity) {
        // The state is set on the instance that RecordManager.getInstance returns. The
        // plain-recording entry later sets it to 2.
        getRecorder().state = 1;

        // Passing false only reads the flag here. The help dialog clears the flag when it is
        // closed, and only then opens the menu.
        if (HelpDialog.consumeFirstEnter(false)) {
            HelpDialog.showHelp(activity);
        } else {
            MenuDialog.showMenu(activity);
        }
    }


    private static Activity currentActivity() {
        return SdkProvider.getInstance().getTopActivity();
    }

    private static RecordManager getRecorder() {
        return RecordManager.getInstance();
    }

    static class MenuDialog extends AbsDialog {

        public MenuDialog(Context context, Builder builder) {
            super(context, builder.setMessage(ResUtils.getLayoutId("m4399_record_menu_main_dialog"))
                    .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium")));
            // The cast requires an Activity context. The owner activity is what the click handlers
            // use to launch pages and dialogs.
            setOwnerActivity((Activity) context);
        }

        /**
         * Show the record menu dialog
         */
        static void showMenu(Activity activity) {
            new MenuDialog(activity, new Builder()).show();
        }

        /**
         * Fills one menu row: it sets the title, shows the prompt with summary as its text, and
         * makes both the prompt and the arrow visible.
         */
        private void bindMenuItem(ViewGroup section, int title, String summary) {
            ((TextView) section.findViewById(ResUtils.getId("m4399_record_id_menu_item_tv"))).setText(title);
            TextView prompt = section.findViewById(ResUtils.getId("m4399_record_id_menu_prompt"));
            prompt.setVisibility(View.VISIBLE);
            prompt.setText(summary);

            section.findViewById(ResUtils.getId("m4399_record_id_menu_arrow")).setVisibility(View.VISIBLE);
        }

        /**
         * Called before a dialog opens on top of the menu, so only the top dialog dims. The flag
         * comes back when the menu regains focus and initViews runs again.
         */
        private void removeDimBehind() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        /**
         * Runs on creation and again on every focus gain, so each step here must give the same
         * result when repeated. It only sets texts, backgrounds, orientation and flags, and it
         * re-reads the cache and the stored duration each time.
         */
        @Override
        protected void initViews() {
            ViewGroup myVideo = findViewById(ResUtils.getId("m4399_ope_id_record_menu_my_video"));

            // Update the prompt of history items count.
            VideoRecord[] videos = getRecorder().cache.listAll();
            // Only cached videos that pass exists are counted. An empty cache shows "0".
            int nvids = 0;
            // Each cached record is logged but counted only if the cache still finds it. For
            // example, three listed records where one fails exists give a prompt of 2.
            for (VideoRecord vid : videos) {
                LoggerFactory.logger.debug("video origin {0}", vid);
                if (getRecorder().cache.exists(vid)) {
                    ++nvids;
                }
            }

            View sectionEntrance = findViewById(ResUtils.getId("m4399_record_id_entrance_edit"));
            sectionEntrance.findViewById(ResUtils.getId("m4399_id_record_menu_entrance_iv"))
                    .setBackgroundResource(ResUtils.getDrawableId("m4399_record_menu_edit"));
            TextView cutTitle = ((TextView) sectionEntrance.findViewById(ResUtils.getId("m4399_id_record_menu_entrance_tv_title")));
            // The duration is wrapped in a font tag with a fixed color and rendered through
            // Html.fromHtml. For example, a stored 60 shows as "60s" in that color inside the
            // formatted title.
            String time = "<font color='#27c089'>" + RecordSettings.getDuration() + "s</font>";
            cutTitle.setText(Html.fromHtml(ResUtils.getFormattedString(
                    ResUtils.getStringId("m4399_record_menu_cut_title"), time)));
            ((TextView) sectionEntrance.findViewById(ResUtils.getId("m4399_id_record_menu_entrance_tv_desc")))
                    .setText(ResUtils.getStringId("m4399_record_menu_cut_desc"));

            bindMenuItem(myVideo, ResUtils.getStringId("m4399_record_menu_my_video"), String.valueOf(nvids));
            bindMenuItem((ViewGroup) findViewById(ResUtils.getId("m4399_ope_id_record_menu_set")),
                    ResUtils.getStringId("m4399_record_menu_set"), ResUtils.getFormattedString(
                            ResUtils.getStringId("m4399_record_menu_set_time"), RecordSettings.getDuration()));
            // The settings row gets the single-button background. The entrance row stacks its
            // entries vertically in landscape and places them side by side in portrait.
            findViewById(ResUtils.getId("m4399_ope_id_record_menu_set"))
                    .setBackgroundResource(ResUtils.getDrawableId("m4399_support_dialog_btn_single_bg"));
            ((LinearLayout) findViewById(ResUtils.getId("m4399_record_id_ll_entrance")))
                    .setOrientation(SdkHolder.getInstance().getConfig().isLandscape() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

            // Re-added on every pass, so the dim that removeDimBehind cleared returns once the
            // menu has focus again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Re-applies the window's current attributes before any rebuild. If the window is
            // null, this step is skipped.
            Window win = getWindow();
            if (win != null) {
                win.setAttributes(win.getAttributes());
            }

            // Only a focus gain rebuilds, for example after the settings dialog or the video list
            // closes. This keeps the shown count and duration in line with any changes made there.
            if (hasFocus) {
                initViews();
            }
        }

        @Override
        protected void initData() {
            // Shows the help dialog over the menu. When the menu was reached through
            // showRecordMenu the first-entry flag is already cleared, so closing this help opens
            // no second menu.
            setClickListener(ResUtils.getId("m4399_id_record_menu_help"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeDimBehind();
                            HelpDialog.showHelp(getOwnerActivity());
                        }
                    });

            setClickListener(ResUtils.getId("m4399_id_record_menu_quit"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeDimBehind();

                            // The quit confirmation has two buttons. One only closes the
                            // confirmation. The other hides the floating suspension, stops the
                            // suspension service for the top activity with false, and closes both
                            // the confirmation and the menu.
                            new AppDialog(
                                    getOwnerActivity(),
                                    new AbsDialog.Builder()
                                            .setTitle3(ResUtils.getStringId("m4399_record_menu_quit_title"))
                                            .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                                            .setNegativeButton(ResUtils.getStringId("m4399_record_menu_quit_btn_postive"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).setPositiveButton(ResUtils.getStringId("m4399_record_menu_quit_btn_negative"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    SuspensionController.getInstance().hide();
                                                    getRecorder().stopSuspensionService(currentActivity(), false);

                                                    dialog.dismiss();
                                                    MenuDialog.this.dismiss();
                                                }
                                            }), ResUtils.getStringId("m4399_record_menu_quit_msg")) {
                                @Override
                                protected void initData() {
                                    super.initData();

                                    TextView title = findViewById(ResUtils.getId("m4399_id_tv_dialog_title"));
                                    // The cast requires the title's parent to be a LinearLayout.
                                    // Only the top margin changes; the other margins are kept.
                                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
                                    // top: 28dp for title
                                    lp.setMargins(lp.leftMargin, ResUtils.dipToPx(28.0F), lp.rightMargin, lp.bottomMargin);
                                    title.setLayoutParams(lp);

                                    TextView message = findViewById(ResUtils.getId("m4399_id_tv_message"));
                                    lp = (LinearLayout.LayoutParams) message.getLayoutParams();
                                    // top: 6dp, bottom: 10dp for message
                                    lp.setMargins(lp.leftMargin, ResUtils.dipToPx(6.0F), lp.rightMargin, ResUtils.dipToPx(10.0F));
                                    message.setLayoutParams(lp);
                                }
                            }.show();
                        }
                    });

            setClickListener(ResUtils.getId("m4399_record_id_entrance_edit"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both recording entrances first check free storage in the recorder's
                            // cache directory. If the check fails, nothing starts and the menu
                            // stays open. On success this entrance starts the suspension with
                            // true, true, reports 64 and closes the menu.
                            new StorageSpaceChecker().checkStorage(getOwnerActivity(), getRecorder().cache.getDirectory(), new ResultCallback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    if (result.isSuccess()) {
                                        getRecorder().startSuspension(currentActivity(), true, true);
                                        StatHelper.report(64);

                                        MenuDialog.this.dismiss();
                                    }
                                }
                            });

                        }
                    });

            setClickListener(ResUtils.getId("m4399_record_id_entrance_recording"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new StorageSpaceChecker().checkStorage(getOwnerActivity(), getRecorder().cache.getDirectory(), new ResultCallback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    if (result.isSuccess()) {
                                        // Unlike the edit entrance, this one sets the recorder
                                        // state to 2 before starting the suspension with false,
                                        // true, and it reports 78.
                                        getRecorder().state = 2;
                                        getRecorder().startSuspension(currentActivity(), false, true);
                                        StatHelper.report(78);

                                        MenuDialog.this.dismiss();
                                    }
                                }
                            });
                        }
                    });

            setClickListener(ResUtils.getId("m4399_ope_id_record_menu_my_video"), new View.OnClickListener() {
                // Each listener keeps the time of its previous click in elapsedRealtime
                // milliseconds, starting at 0.
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    // A click opens the page only if more than 500 ms have passed since the
                    // previous click, and every click moves lastClickTime, even an ignored one.
                    // For example, clicks at 1000, 1400 and 2000 ms give open, skip, open.
                    if (now - lastClickTime > 500) {
                        // Launch the video list
                        AbsActivity.newBuilder(getOwnerActivity(), OperateActivity.class)
                                .setEntryFragment(MyVideoFragment.class)
                                .start();
                    }

                    lastClickTime = now;
                }
            });

            setClickListener(ResUtils.getId("m4399_ope_id_record_menu_set"), new View.OnClickListener() {
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    // Uses the same 500 ms guard as the video list. On a click that passes, the
                    // dim is cleared before the settings dialog opens over the menu.
                    if (now - lastClickTime > 500) {
                        removeDimBehind();
                        RecordSettings.showSettings(getOwnerActivity());
                    }
                    lastClickTime = now;
                }
            });
        }
    }
}
