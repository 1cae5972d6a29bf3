package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity. Its layout holds the banner container (2131230821) that
 * Banner_Activity fills.
 */
public class AppActivity extends Cocos2dxActivity {
    public static AppActivity _activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _activity = this;
        setContentView(R.layout.activity_game);
        com.elvatix.adunion.config.AdSdkConfig.setContext(getApplicationContext());
        com.elvatix.adunion.h.config.AdUnionFacade.loadConfig(AppConfig.APP_ID, null);
        VIVOManager.initSdk();
    }
}
