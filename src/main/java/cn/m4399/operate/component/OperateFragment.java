/*
 * Maps AbsFragment's hooks onto simpler overridable steps. getLayoutRes runs initData first; on
 * failure it closes the activity and returns layout 0. initViews, back presses and activity finish
 * forward to initView, onBackPressed and onFinish.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsFragment;

/**
 * AbsFragment template where data comes first: initData() (false closes the page), then the
 * layout from getLayoutId() and initView().
 */
public abstract class OperateFragment extends AbsFragment {

    protected boolean initData() {
        return true;
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    public boolean onBackPressed() {
        return false;
    }

    public void onFinish() {
    }

    protected void close() {
        closeActivity();
    }

    @Override
    protected int getLayoutRes() {
        if (!initData()) {
            close();
            return 0;
        }
        return getLayoutId();
    }

    @Override
    protected void initViews() {
        initView();
    }

    @Override
    public boolean handleBackPressed() {
        return onBackPressed();
    }

    @Override
    public void onActivityFinish() {
        onFinish();
    }
}
