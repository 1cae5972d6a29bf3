/*
 * Stores and edits the recording options. The duration in seconds is kept under one shared
 * preference key with a default of 30. The microphone switch is kept per user uid with a default
 * of on. getDuration and isVoiceSwitchOn are read by the menu and by ScreenRecorder, while
 * SettingsDialog writes both values to preferences directly on each click.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.Filter;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.adapter.ItemAdapter;
import cn.m4399.operate.adapter.ViewHolder;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Recording settings: recording duration and microphone switch.
 */
public class RecordSettings {
    /**
     * Prefix of the microphone switch key. The uid of the current user is appended on each use.
     */
    private static final String voiceSwitchKey = "key_voice_switch_";

    private static String currentVoiceSwitchKey() {
        return voiceSwitchKey + SdkProvider.getInstance().getUser().uid;
    }

    static void showSettings(Activity activity) {
        new SettingsDialog(activity, new AbsDialog.Builder()).show();
    }

    /**
     * Not scoped by uid, unlike the microphone switch, so all users share one duration. With
     * nothing stored it returns 30.
     */
    public static int getDuration() {
        return PrefUtil.getInt("key_select_duration_item", 30);
    }

    public static boolean isVoiceSwitchOn() {
        return PrefUtil.getBoolean(currentVoiceSwitchKey(), true);
    }

    private static class SettingsDialog extends AbsDialog {
        public SettingsDialog(Context context, Builder builder) {
            super(context, builder.setMessage(ResUtils.getLayoutId("m4399_record_set_main_dialog"))
                    .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium")));
            setOwnerActivity((Activity) context);
        }

        /**
         * With toggle true it flips the stored value, treating a missing key as on, so the first
         * toggle writes false. With toggle false it only reads. In both cases it returns the value
         * now stored.
         */
        private boolean toggleVoiceSwitch(boolean toggle) {
            if (toggle) {
                String key = currentVoiceSwitchKey();
                PrefUtil.putBoolean(key, !PrefUtil.getBoolean(key, true));
            }
            return isVoiceSwitchOn();
        }

        /**
         * Only the builder's title is applied here; every other view is set up in initData.
         */
        @Override
        protected void initViews() {
            applyBuilderTitle();
        }

        @Override
        protected void initData() {
            // 1. 初始化录制时间控件
            final List<Integer> adapterDurations = new ArrayList<>();
            // The grid offers these four durations in seconds. A clicked cell's position indexes
            // this list, so the list order is the grid order.
            adapterDurations.add(30);
            adapterDurations.add(60);
            adapterDurations.add(120);
            adapterDurations.add(180);
            GridView gvDuration = findViewById(ResUtils.getId("m4399_record_setting_durations"));

            final ItemAdapter adapterTimeDuration = new ItemAdapter<Integer>(gvDuration, adapterDurations,
                    DurationItemHolder.class, ResUtils.getLayoutId("m4399_record_set_duration_item"));
            gvDuration.setAdapter(adapterTimeDuration);
            gvDuration.setOnItemClickListener(new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A click checks the cell and stores its duration immediately; there is no
                    // separate confirm step.
                    adapterTimeDuration.checkItem(position);
                    PrefUtil.putInt("key_select_duration_item",
                            adapterDurations.get(position));
                }
            });
            // On opening, the cell whose duration equals the stored one is checked. For example, a
            // stored 120 checks the third cell.
            adapterTimeDuration.checkFirstMatch(new Filter<Integer>() {
                @Override
                public boolean accept(Integer duration) {
                    return duration == getDuration();
                }
            });

            // 2. Init other views
            setClickListener(ResUtils.getId("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Each click flips the stored switch and then sets the icon from the new value, so the
            // icon and the stored value stay in step.
            setClickListener(ResUtils.getId("m4399_record_id_micro_switch"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(ResUtils.getId("m4399_record_id_micro_switch"))
                            .setBackgroundResource(ResUtils.getDrawableId(
                                    toggleVoiceSwitch(true) ?
                                            "m4399_record_set_voice_switch_on" :
                                            "m4399_record_sett_voice_switch_off"));
                }
            });

            // Init switch from the stored value
            findViewById(ResUtils.getId("m4399_record_id_micro_switch")).setBackgroundResource(
                    ResUtils.getDrawableId(
                            toggleVoiceSwitch(false) ?
                                    "m4399_record_set_voice_switch_on" :
                                    "m4399_record_sett_voice_switch_off"));
        }
    }

    /**
     * Binds one grid cell by formatting its duration into the duration item string and showing it
     * in the cell's text view.
     */
    private static class DurationItemHolder extends ViewHolder<Integer> {
        TextView durationText;

        @Override
        protected void initViews(View view) {
            durationText = view.findViewById(ResUtils.getId("m4399_item_view_container"));
        }

        @Override
        protected void bindData(int position, Integer duration) {
            durationText.setText(
                    ResUtils.getFormattedString(
                            ResUtils.getStringId("m4399_record_setting_duration_item"), duration)
            );
        }
    }
}
