/*
 * Shows a progress bar inside a BaseDialog. The bar is looked up in initViews, and setMax and
 * setProgress do nothing until it has been found.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.widget.ProgressBar;

import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.util.ResUtils;

/**
 * A dialog with a horizontal progress bar (the builder's layout holds m4399_video_id_progress).
 */
public class ProgressDialog extends BaseDialog {
    private ProgressBar bar;

    public ProgressDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    @Override
    protected void initViews() {
        bar = findViewById(ResUtils.getIdRes("m4399_video_id_progress"));
    }

    public void setMax(int max) {
        // bar is null before initViews runs or when the layout lacks that id, so calls made then
        // are dropped.
        if (bar != null) {
            bar.setMax(max);
        }
    }

    public void setProgress(int progress) {
        if (bar != null) {
            bar.setProgress(progress);
        }
    }
}
