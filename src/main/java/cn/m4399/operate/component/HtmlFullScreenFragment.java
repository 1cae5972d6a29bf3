package cn.m4399.operate.component;

import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.WindowSetup;

/**
 * An HtmlFragment whose hosting window is full screen.
 */
public class HtmlFullScreenFragment extends HtmlFragment {

    @Override
    protected void initViews() {
        WindowSetup.applyToActivity(getAttachedActivity());
        super.initViews();
    }
}
