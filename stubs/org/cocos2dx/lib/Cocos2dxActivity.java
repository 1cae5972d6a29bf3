// Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity). The engine, its
// GL surface and renderer are not rebuilt: here the game thread is the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;
    private final Handler glHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public static Cocos2dxActivity getContext() {
        return sContext;
    }

    /** Runs the task on the game thread. */
    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
