/*
 * Checks the free space at a path against a minimum and, when space is short, shows a
 * non-cancelable dialog offering the system storage settings. checkStorage answers its callback at
 * once and posts the dialog to the main thread. The dialog registers an application-wide lifecycle
 * watcher that dismisses it when its activity resumes with enough space. The watcher is
 * unregistered when the close button is tapped, when the watcher dismisses the dialog, or when the
 * activity is destroyed.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.view.View;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * 检查存储空间。
 */
public class StorageSpaceChecker {
    private final long minSpace;

    public StorageSpaceChecker() {
        // The default minimum is 50,000,000 bytes.
        this(50000000L);
    }

    /**
     * @param minSpace 最小磁盘空间
     */
    public StorageSpaceChecker(long minSpace) {
        this.minSpace = minSpace;
    }

    public void checkStorage(final Activity activity, final String path, final ResultCallback<Void> callback) {
        Result<Void> result;
        if (!hasEnoughSpace(path)) {
            result = Result.FAILURE;
            // Posting to the main looper lets checkStorage run on any thread; the callback below
            // fires before the dialog appears.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLowStorageDialog(activity, path);
                }
            });
        } else {
            result = Result.SUCCESS;
        }
        callback.onResult(result);
    }

    private void showLowStorageDialog(final Activity activity, String path) {
        AbsDialog.Builder builder = new AbsDialog.Builder().setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .setMessage(ResUtils.getLayoutId("m4399_ope_insufficient_storage_space_dialog"))
                .setCancelable2(false)
                .setNegativeButton(ResUtils.getStringId("m4399_ope_video_clean_space"),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the internal storage settings so the user can free space.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                        ActivityUtils.startActivityWithTransition(activity, intent);
                    }
                });
        // The activity is passed both as the dialog's context and as the activity the watcher
        // tracks.
        new LowStorageDialog(activity, builder, activity, path).show();
    }

    /**
     * Free bytes are block size times available blocks. For example, 4096 × 10,000 = 40,960,000,
     * which is below 50,000,000, so the result is false. Any exception while reading the path is
     * printed, and the method then returns true.
     */
    public boolean hasEnoughSpace(String path) {
        try {
            StatFs sf = new StatFs(path);
            long size;
            long availableBlocks;
            // The long getters exist from API 18 on; older versions use the int ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                size = sf.getBlockSizeLong();
                availableBlocks = sf.getAvailableBlocksLong();
            } else {
                size = sf.getBlockSize();
                availableBlocks = sf.getAvailableBlocks();
            }

            // Both operands are long, so the product is computed in long.
            if (size * availableBlocks < minSpace) {
                // 磁盘空间不足
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return true;
    }

    class LowStorageDialog extends BaseDialog {
        /**
         * 弹出低内存的对话框时，创建并注册一个 Activity 生命周期监听器，
         * 用来在用户在关闭dialog 之前，检测内存空间是否会变多，如果内存变多则
         * 撤销当前弹窗。
         */
        final Activity activity;
        final String path;

        LowStorageDialog(Activity context, AbsDialog.Builder b, Activity activity, String path) {
            super(context, b);
            this.activity = activity;
            this.path = path;
        }

        @Override
        protected void initData() {
            // The watcher is registered when the dialog sets up its data and is handed to the
            // close listener so it can be removed there.
            ActivityLifecycleAdapter activityListener = new ActivityLifecycleWatcher(this);
            activity.getApplication().registerActivityLifecycleCallbacks(activityListener);

            setClickListener(ResUtils.getIdRes("m4399_ope_id_ib_close"), new DismissClickListener(this, activityListener));
        }

        class ActivityLifecycleWatcher extends ActivityLifecycleAdapter {
            final LowStorageDialog dialog;

            ActivityLifecycleWatcher(LowStorageDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                super.onActivityDestroyed(a);

                // Unregistering on destroy keeps the watcher from outliving its activity.
                if (dialog.activity == a) {
                    dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityResumed(Activity a) {
                super.onActivityResumed(a);

                // When the user comes back from settings with enough space freed, the dialog
                // closes by itself.
                if (dialog.activity == a && StorageSpaceChecker.this.hasEnoughSpace(dialog.path)) {
                    dialog.dismiss();
                    dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        }

        class DismissClickListener implements View.OnClickListener {
            final LowStorageDialog dialog;
            final ActivityLifecycleAdapter watcher;

            DismissClickListener(LowStorageDialog dialog, ActivityLifecycleAdapter watcher) {
                this.dialog = dialog;
                this.watcher = watcher;
            }

            @Override
            public void onClick(View v) {
                // The close button both dismisses the dialog and removes the watcher.
                dialog.dismiss();
                dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(watcher);
            }
        }
    }
}
