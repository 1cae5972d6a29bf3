/*
 * A fragment with no view that obtains the microphone permission and the screen-capture grant
 * before recording, then finishes its host activity. Creation starts the check. The runtime
 * request (code 1) leads to the screen-capture request (code 2) when granted, or to a dialog that
 * opens app settings (code 3) when the system no longer prompts. onActivityResult hands an
 * approved capture to RecordService.startWithPermission and otherwise reopens the record menu.
 * retryDelay and neverAskAgain carry state between these callbacks.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.video.record.sus.SuspensionController;

public class PermissionFragment extends AbsFragment {
    private final String[] permissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * Holds the inverse of shouldShowRequestPermissionRationale, sampled right after the runtime
     * request is issued, so that onRequestPermissionsResult can compare it with a fresh sample.
     */
    private boolean neverAskAgain;
    /**
     * Delay in milliseconds before the menu reopens: 0 until the settings dialog has been shown,
     * then 50.
     */
    private int retryDelay = 0;

    /**
     * On API 23 and above it uses the platform permission check, except on the device brand
     * excluded below. Elsewhere it opens a 44100 Hz stereo 16-bit AudioRecord and counts reaching
     * the recording state as granted. Any exception yields false.
     */
    private boolean hasRecordPermission(Activity activity) {
        try {
            if (DeviceUtils.sdkInt >= 23) {
                if (!Build.BRAND.equalsIgnoreCase("blackshark")) {
                    return ContextCompat.checkSelfPermission(activity,
                            permissions[0]) == PackageManager.PERMISSION_GRANTED;
                }
            }
            // Probe the microphone by trying to record.
            int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(44100, channelConfig, audioFormat);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, channelConfig, audioFormat, bufferSize);
            try {
                // If startRecording throws, the exception is swallowed and the state check below
                // reports false.
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            boolean permission = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            // Stops and releases the probe so the microphone is not held; if either call throws,
            // the outer catch returns false.
            audioRecord.stop();
            audioRecord.release();
            return permission;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Skips the dialog and goes straight to screen capture when the permission is already present.
     */
    private void showPermissionDialog(final Activity activity) {
        if (hasRecordPermission(activity)) {
            requestScreenCapture(activity);
            return;
        }

        new BaseDialog(activity, new AbsDialog.Builder()
                .setTitle(ResUtils.getStringId("m4399_record_permission_open_title"))
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304"))
                .setMessage(ResUtils.getLayoutId("m4399_record_permission_set_dialog"))) {
            @Override
            protected void initData() {
                // Marks that the settings dialog was used, so onActivityResult delays reopening
                // the menu by 50 ms.
                retryDelay = 50;
                LinearLayout container = findViewById(ResUtils.getIdRes("m4399_record_permission_item"));
                // Adds one row per guide entry except the last, pairing entry i with
                // permissions[i]; each row opens the app details settings screen.
                for (int i = 0; i < PermissionGuide.permissionItems.length - 1; i++) {
                    addPermissionItem(container, PermissionGuide.permissionItems[i], permissions[i],
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dismiss();
                                    Intent intent = new Intent();
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                    // Started through the fragment with code 3, so the answer
                                    // returns to onActivityResult, which reopens this dialog while
                                    // the permission is still missing.
                                    PermissionFragment.this.startActivityForResult(intent, 3);
                                }
                            });
                }
                setViewHidden(ResUtils.getIdRes("m4399_record_set_margin"), true);
                setClickListener(ResUtils.getIdRes("m4399_ope_id_iv_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing abandons the attempt: the host activity finishes and the menu
                        // reopens on whatever activity is then on top.
                        dismiss();
                        activity.finish();
                        RecordMenu.showRecordMenu(SdkProvider.getInstance().getTopActivity());
                    }
                });
            }
        }.show();
    }

    /**
     * Asks the system for screen-capture consent; the answer arrives in onActivityResult under
     * code 2.
     */
    private void requestScreenCapture(Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager) activity
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent screenCapture = manager.createScreenCaptureIntent();
        startActivityForResult(screenCapture, 2);
    }

    /**
     * Does nothing once the activity is no longer alive. The rationale flag is sampled after the
     * request is issued, before the user answers.
     */
    private void requestRecordPermission(Activity activity) {
        if (!Checks.isActivityAlive(activity)) {
            return;
        }
        if (hasRecordPermission(activity)) {
            requestScreenCapture(activity);
        } else {
            requestPermissions(permissions, 1);
        }
        updateRationaleState(activity);
    }

    private boolean updateRationaleState(Activity activity) {
        // True when the system no longer suggests showing a rationale.
        neverAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);
        return neverAskAgain;
    }

    @Override
    protected int getLayoutRes() {
        // No layout: onCreateView returns null, so the fragment draws nothing and only drives the
        // permission flow.
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestRecordPermission(getActivity());
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() != null) {
            // getOrientation returns the display rotation. At ROTATION_270 the exit uses the left
            // slide animations; other rotations keep the default transition.
            int orientation = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
            if (orientation == Surface.ROTATION_270) {
                getActivity().overridePendingTransition(ResUtils.getAnimId("m4399_ope_support_slide_in_left"), ResUtils
                        .getAnimId("m4399_ope_support_slide_out_left"));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Back from settings with the permission still denied: the dialog reappears and the
        // activity stays open.
        if ((requestCode == 3) && (ContextCompat.checkSelfPermission(getActivity(),
                permissions[0]) != PackageManager.PERMISSION_GRANTED)) {
            showPermissionDialog(activity);
            return;
        }

        // Any answer other than an approved capture lands in the menu branch, including a return
        // from settings with the permission granted.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            RecordService.startWithPermission(activity, resultCode, data);
        } else {
            // The menu is skipped while the suspension view is showing; otherwise it opens on the
            // top activity after retryDelay ms.
            if (!SuspensionController.getInstance().isShowing()) {
                RecordManager.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecordMenu.showRecordMenu(SdkProvider.getInstance().getTopActivity());
                    }
                }, retryDelay);
            }
        }
        // Reached on every path except a missing activity and the settings retry, so the host
        // activity closes after each capture answer.
        activity.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Check whether permissions are granted.
        boolean isPermissionGranted = false;
        // The result counts as granted only if every entry is granted. The first denial ends the
        // loop, and an empty array leaves the flag false; for example, {GRANTED, DENIED} ends
        // false.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                isPermissionGranted = true;
                continue;
            }

            isPermissionGranted = false;
            break;
        }
        // The grant is also confirmed with hasRecordPermission before capture is requested.
        if (isPermissionGranted && hasRecordPermission(activity)) {
            requestScreenCapture(activity);
            return;
        }

        // Guides user to set permissions.
        if (neverAskAgain && updateRationaleState(activity)) {
            showPermissionDialog(activity);
            return;
        }
        activity.finish();
        RecordMenu.showRecordMenu(SdkProvider.getInstance().getTopActivity());
    }

    /**
     * Builds a row through PermissionGuide and attaches the click handler. It shows the row's
     * switch icon, tagged with the permission name and drawn on or off from a fresh microphone
     * check.
     */
    private void addPermissionItem(LinearLayout container, int[] permissionItem,
                                   String permission, View.OnClickListener onClickListener) {
        PermissionGuide permissionGuide = new PermissionGuide();
        View itemSet = permissionGuide.addPermissionItem(container, permissionItem, true);
        itemSet.setOnClickListener(onClickListener);
        ImageView imageView = itemSet.findViewById(ResUtils.getIdRes("m4399_record_id_micro_switch"));
        imageView.setVisibility(View.VISIBLE);
        imageView.setTag(permission);
        imageView.setBackgroundResource(ResUtils
                .getDrawableId(hasRecordPermission(getActivity()) ? "m4399_record_set_voice_switch_on" :
                        "m4399_record_sett_voice_switch_off"));
    }
}
