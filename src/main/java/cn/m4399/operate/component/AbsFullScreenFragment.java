/*
 * Applies the full-screen window setup to the hosting activity once the base fragment has finished
 * handling onActivityCreated.
 */
package cn.m4399.operate.component;

import android.os.Bundle;

import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.WindowSetup;

/**
 * An AbsFragment whose hosting window is full screen.
 */
public abstract class AbsFullScreenFragment extends AbsFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WindowSetup.applyToActivity(getAttachedActivity());
    }
}
